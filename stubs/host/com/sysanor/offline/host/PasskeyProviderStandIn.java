/*
 * STAND-IN for the phone's passkey provider (a sign-in service such as the one Play services brings; not
 * rebuilt here). Credential Manager finds it as it finds that provider on a phone without the framework
 * credential service: the app's service meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY" names
 * the class, which it builds with a Context. It creates passkeys (EC P-256 key pairs, kept in memory for
 * the life of the process, like a provider's own store) and signs assertions with them, answering with
 * WebAuthn-shaped JSON built from the request JSON (challenge, rp/rpId, user, allowCredentials).
 * Hosts install it with install(context) before the app asks for a passkey.
 */
package com.sysanor.offline.host;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

public final class PasskeyProviderStandIn implements CredentialProvider {
    static final String PROVIDER_KEY = "androidx.credentials.CREDENTIAL_PROVIDER_KEY";

    /** A passkey: its relying party, user handle, key pair and signature counter. */
    static final class Passkey { String rpId, userId; KeyPair keys; int count; }

    static final Map<String, Passkey> PASSKEYS = new ConcurrentHashMap<>();

    public PasskeyProviderStandIn(Context context) {}

    /**
     * Adds the provider's service entry to the app's package, as installing the sign-in service does on a
     * phone, and takes away the framework credential service Robolectric offers (it answers nothing), so
     * Credential Manager looks for a provider in the package's services.
     */
    public static void install(Context context) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.name = PasskeyProviderStandIn.class.getName();
        service.packageName = context.getPackageName();
        service.applicationInfo = context.getApplicationInfo();
        service.metaData = new Bundle();
        service.metaData.putString(PROVIDER_KEY, PasskeyProviderStandIn.class.getName());
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateService(service);
    }

    @Override
    public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        new Thread(() -> {
            try {
                JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
                // excludeCredentials is not read, so a user who already holds a passkey for this
                // party gets another one, where a real provider would refuse.
                Passkey passkey = new Passkey();
                passkey.rpId = options.getJSONObject("rp").getString("id");
                passkey.userId = options.getJSONObject("user").getString("id");
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                passkey.keys = generator.generateKeyPair();
                byte[] raw = new byte[16];
                new SecureRandom().nextBytes(raw);
                String id = b64(raw);
                PASSKEYS.put(id, passkey);
                // No attestationObject is sent and authenticatorData holds no attested credential
                // data, unlike a real provider's registration answer, so the public key travels
                // only in publicKey.
                JSONObject response = new JSONObject()
                        .put("clientDataJSON", clientData("webauthn.create", options.getString("challenge"), passkey.rpId))
                        .put("authenticatorData", b64(authenticatorData(passkey)))
                        .put("publicKey", b64(passkey.keys.getPublic().getEncoded()))
                        .put("publicKeyAlgorithm", -7)
                        .put("transports", new JSONArray().put("internal"));
                String json = credential(id, response).toString();
                executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new CreateCredentialUnknownException(String.valueOf(e.getMessage()))));
            }
        }).start();
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        new Thread(() -> {
            try {
                for (CredentialOption option : request.getCredentialOptions()) {
                    if (!(option instanceof GetPublicKeyCredentialOption)) continue;
                    JSONObject options = new JSONObject(((GetPublicKeyCredentialOption) option).getRequestJson());
                    // Only passkeys listed in allowCredentials are tried, so a request listing
                    // none fails, where a real provider would offer its discoverable passkeys for
                    // the rpId.
                    JSONArray allowed = options.optJSONArray("allowCredentials");
                    for (int i = 0; allowed != null && i < allowed.length(); i++) {
                        String id = allowed.getJSONObject(i).getString("id");
                        Passkey passkey = PASSKEYS.get(id);
                        if (passkey == null || !passkey.rpId.equals(options.getString("rpId"))) continue;
                        String clientData = clientData("webauthn.get", options.getString("challenge"), passkey.rpId);
                        byte[] authenticatorData = authenticatorData(passkey);
                        Signature signature = Signature.getInstance("SHA256withECDSA");
                        signature.initSign(passkey.keys.getPrivate());
                        signature.update(authenticatorData);
                        signature.update(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(clientData)));
                        JSONObject response = new JSONObject()
                                .put("clientDataJSON", clientData)
                                .put("authenticatorData", b64(authenticatorData))
                                .put("signature", b64(signature.sign()))
                                .put("userHandle", passkey.userId);
                        String json = credential(id, response).toString();
                        executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
                        return;
                    }
                }
                executor.execute(() -> callback.onError(new NoCredentialException("No passkey for this request")));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new NoCredentialException(String.valueOf(e.getMessage()))));
            }
        }).start();
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    static String clientData(String type, String challenge, String rpId) throws Exception {
        // The origin is made from the rp id, whereas a real provider answering a native app
        // reports an android:apk-key-hash origin.
        JSONObject data = new JSONObject().put("type", type).put("challenge", challenge)
                .put("origin", "https://" + rpId).put("crossOrigin", false);
        return b64(data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** SHA-256 of the relying party id, flags (user present and verified) and the signature counter. */
    static byte[] authenticatorData(Passkey passkey) throws Exception {
        byte[] rpIdHash = MessageDigest.getInstance("SHA-256").digest(passkey.rpId.getBytes(StandardCharsets.UTF_8));
        // These flags are set although no user is ever asked, whereas a real provider checks the
        // user before it creates or signs.
        return ByteBuffer.allocate(37).put(rpIdHash).put((byte) 0x05).putInt(++passkey.count).array();
    }

    static JSONObject credential(String id, JSONObject response) throws Exception {
        return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("clientExtensionResults", new JSONObject())
                .put("response", response);
    }

    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }
}
