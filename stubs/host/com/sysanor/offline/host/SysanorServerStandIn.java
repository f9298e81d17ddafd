/*
 * STAND-IN for the game's server (not the real server, which is not rebuilt here). A plain JDK-only
 * program that lets the app's sync code run: it answers the endpoints HttpSysanorSyncClient and
 * HttpAssetDownloader call (leases, action upload, manifest, assets, notifications, battle challenges)
 * with its own small content (two species, their attacks, one placeholder sprite per species, eight menu icons, one food
 * and one medicine item, a tamer with a partner, and a rival tamer to challenge), keeping state in
 * memory. It listens on 127.0.0.1 only.
 * It also signs a phone in with a passkey (the passwordless endpoints PhonePasskeyClient calls), over
 * HTTPS with its self-signed certificate (stubs/host/standin-tls.p12) when started with an HTTPS port:
 * the JVM that runs the app points the app's public host at this machine (-Djdk.net.hosts.file) and
 * trusts that certificate (-Djavax.net.ssl.trustStore=stubs/host/standin-trust.p12).
 *
 * Start: java stubs/host/com/sysanor/offline/host/SysanorServerStandIn.java <port> [<https port>]
 * It prints each tamer's account id, bearer token, API base URL and asset base URL, and the sign-in link.
 * More endpoints: call route(method, pathRegex, handler) before start().
 */
package com.sysanor.offline.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.imageio.ImageIO;

/**
 * Serves every request through one list of routes, which the constructor fills. dispatch takes
 * each exchange, finds the first route whose method and whole-path regex match, parses the body
 * into a Call and runs the handler while holding this object's lock. A handler's result is sent as
 * a PNG if it is a byte array and as JSON otherwise. Tamers, leases, action chains, notifications,
 * challenges and passkeys all live in this object's maps and fields, so they are lost when the
 * process exits.
 */
public final class SysanorServerStandIn {
    public static final String API = "/mobile-api/sysanor";
    public static final String ASSETS = "/assets";
    /**
     * Acquire and heartbeat both set expiry to now plus this value: 30 × 60 × 1000 = 1,800,000 ms,
     * which is 30 minutes.
     */
    static final long LEASE_MS = 30 * 60 * 1000L;
    /**
     * A manifest's expiresAtEpochMs is its signing time plus 600,000 ms. The expiry is part of the
     * signed material, so a client cannot stretch it.
     */
    static final long MANIFEST_MS = 10 * 60 * 1000L;
    /**
     * Chain head before any action is accepted. A tamer's first uploaded action must carry this as
     * its prev_hash.
     */
    static final String GENESIS = "GENESIS";
    // The client reads some fields (ids, hp/mp/xp) under a blank key, its hidden strings; they are served under that same blank key.
    static final String BLANK_KEY = "";

    /**
     * A handler that returns byte[] is sent as image/png, and anything else goes through
     * Json.write. Throwing Fail picks the HTTP status.
     */
    public interface Route { Object handle(Call call) throws Exception; }

    /** One request: its tamer (by bearer token), query, JSON body and the path's regex groups. */
    public final class Call {
        public final HttpExchange exchange;
        public final Matcher path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, Object> body;
        /**
         * The query is parsed once, here. Pairs split on '&', and each pair splits at its first
         * '='. A key with no '=' maps to "", and a repeated key keeps its last value. For example
         * "a=1&b&a=3" gives {a:"3", b:""}.
         */
        Call(HttpExchange exchange, Matcher path, Map<String, Object> body) {
            this.exchange = exchange;
            this.path = path;
            this.body = body;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        /**
         * The "Bearer " prefix is matched case-sensitively, and its 7 characters are dropped. A
         * missing header or another scheme yields "". Every tamer token is 48 hex characters, so
         * "" never matches one.
         */
        public String token() {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }
        /**
         * Looks through every tamer for the token. An unknown or empty token ends the request with
         * 401 before the handler touches any state.
         */
        public Tamer tamer() {
            for (Tamer t : tamers.values()) if (t.token.equals(token())) return t;
            throw new Fail(401, "unauthorized", "Unknown bearer token");
        }
        /**
         * A missing or null key reads as "". Any other value is turned into text and trimmed, so a
         * JSON number 5 arrives as "5" and " x " as "x".
         */
        public String str(String key) { Object v = body.get(key); return v == null ? "" : v.toString().trim(); }
    }

    /**
     * dispatch turns this into the response status and a JSON body {"error": error, "message":
     * message}.
     */
    public static final class Fail extends RuntimeException {
        final int status; final String error;
        public Fail(int status, String error, String message) { super(message); this.status = status; this.error = error; }
    }

    /**
     * The stats array is read positionally: hp, mp, offense, defense, speed, brains. sprite,
     * spritePath and spriteSha stay null until addSpecies fills them.
     */
    public static final class Species {
        final String slug, name, stage, type, attackSlug, attackName, element; final int hp, mp, offense, defense, speed, brains, power;
        final Color color; byte[] sprite; String spritePath, spriteSha;
        Species(String slug, String name, String stage, String type, int[] stats, String attackSlug, String attackName, String element, int power, Color color) {
            this.slug = slug; this.name = name; this.stage = stage; this.type = type;
            hp = stats[0]; mp = stats[1]; offense = stats[2]; defense = stats[3]; speed = stats[4]; brains = stats[5];
            this.attackSlug = attackSlug; this.attackName = attackName; this.element = element; this.power = power; this.color = color;
        }
    }

    /**
     * status is "ACTIVE" or "RELEASED". issuedAt and expiresAt are epoch milliseconds. A lease
     * counts only while it is ACTIVE and expiresAt is later than now.
     */
    public static final class Lease { String id, deviceId, keyId, status; long issuedAt, expiresAt; }

    /**
     * Holds all per-account state. token is mutable because logout replaces it, and every later
     * request must then send the new value.
     */
    public final class Tamer {
        public final long id; public final String accountId, name; public String token;
        final String partnerSlug, partnerName;
        final Map<String, Integer> items = new LinkedHashMap<>();
        final List<Map<String, Object>> actions = new ArrayList<>();
        final List<Map<String, Object>> inbox = new ArrayList<>();
        Lease lease;
        /**
         * ackedSeq and tipHash are the head of the accepted action chain. version rises by one per
         * upload that accepts at least one action, which changes snapshotId. bits is reported in
         * the manifest's tamer block.
         */
        long ackedSeq = 0; String tipHash = GENESIS; int version = 1; int bits = 120;
        Tamer(long id, String name, String partnerSlug, String partnerName) {
            this.id = id; this.name = name; this.partnerSlug = partnerSlug; this.partnerName = partnerName;
            accountId = "tamer-" + id;
            // The token is 24 random bytes as 48 hex characters. It is new on every run, which is
            // why main prints it.
            byte[] raw = new byte[24];
            new SecureRandom().nextBytes(raw);
            token = hex(raw);
            // These are the starting stocks. The manifest renders the slug "meat" as a food row
            // and any other slug as the medicine row.
            items.put("meat", 3);
            items.put("bandage", 1);
        }
        /**
         * Tamer 1 starts with "snap-tamer-1-1". After its first accepted upload it has
         * "snap-tamer-1-2", so a client sending the old id gets a full manifest again.
         */
        String snapshotId() { return "snap-" + accountId + "-" + version; }
    }

    /**
     * Keyed by slug. Insertion order fixes the order of sprites, species rows and attacks in the
     * manifest.
     */
    final Map<String, Species> species = new LinkedHashMap<>();
    /** The device screen's eight menu icons by their synced path: plain placeholders, one disc each in its own colour. */
    final Map<String, byte[]> menuIcons = new LinkedHashMap<>();
    /**
     * Hex SHA-256 of each icon's PNG bytes, computed once in the constructor and served as the
     * manifest's sha256.
     */
    final Map<String, String> menuIconShas = new LinkedHashMap<>();
    /**
     * Keyed by accountId ("tamer-" + id). Insertion order is the order main prints them in.
     */
    public final Map<String, Tamer> tamers = new LinkedHashMap<>();
    /**
     * Keyed by challenge id. Each value is a mutable map that respond updates in place.
     * challenger_id and challenged_id are stored as boxed Long.
     */
    final Map<Long, Map<String, Object>> challenges = new LinkedHashMap<>();
    /**
     * Each entry is {method, compiled Pattern, Route}. route(HttpExchange) tries them in this
     * order and the first full match wins.
     */
    private final List<Object[]> routes = new ArrayList<>();
    /**
     * One counter shared by notification ids and challenge ids. It is pre-incremented, so the
     * first id handed out is 1001.
     */
    private long nextId = 1000;
    private HttpServer server;
    private HttpsServer https;
    private ExecutorService executor;

    /**
     * Builds the content before the tamers and routes. The asset route is registered last; a route
     * added later with route() is tried after all of these.
     */
    public SysanorServerStandIn() throws Exception {
        addSpecies(new Species("koromon", "Koromon", "In Training", "Data", new int[] {100, 100, 10, 10, 10, 10},
                "bubble-blow", "Bubble Blow", "Neutral", 12, new Color(0xE0, 0x7A, 0x9C)));
        addSpecies(new Species("agumon", "Agumon", "Rookie", "Vaccine", new int[] {140, 120, 24, 18, 17, 16},
                "pepper-breath", "Pepper Breath", "Fire", 34, new Color(0xF0, 0x9A, 0x2A)));
        String[] icons = {"status", "meat", "training", "poo", "light", "bandage", "battle", "cry"};
        for (int i = 0; i < icons.length; i++) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // Hue i/8 spreads the eight icons around the colour wheel. Icon 0 gets hue 0 and icon
            // 4 gets hue 0.5.
            g.setColor(Color.getHSBColor(i / (float) icons.length, 0.8f, 0.95f));
            // A 14×14 disc inset by 1 pixel, so the corners of the 16×16 ARGB image stay
            // transparent.
            g.fillOval(1, 1, 14, 14);
            g.dispose();
            String path = "images/Menu/" + icons[i] + ".png";
            menuIcons.put(path, png(image));
            menuIconShas.put(path, hex(MessageDigest.getInstance("SHA-256").digest(menuIcons.get(path))));
        }
        // Ids 1 and 2 give the accounts "tamer-1" and "tamer-2". main looks up "tamer-1" for the
        // sign-in.
        addTamer(new Tamer(1, "Tamer", "koromon", "Buddy"));
        addTamer(new Tamer(2, "Rival", "agumon", "Blaze"));
        leaseRoutes();
        syncRoutes();
        notificationRoutes();
        battleRoutes();
        passwordlessRoutes();
        // A valid bearer token is required even though the bytes do not depend on the tamer.
        // group(1) is everything after "/assets/", for example "sprites/agumon/idle-0.png". It is
        // checked against each species' spritePath first and then the menu-icon paths, and an
        // unknown path gives 404.
        route("GET", ASSETS + "/(.+)", call -> {
            call.tamer();
            String path = call.path.group(1);
            for (Species s : species.values()) if (s.spritePath.equals(path)) return s.sprite;
            if (menuIcons.containsKey(path)) return menuIcons.get(path);
            throw new Fail(404, "asset_not_found", path);
        });
    }

    /**
     * Fills the species' asset fields before it goes into the map, so the manifest and the asset
     * route never see them null. The image is a 32×32 darker square with the species colour inset
     * by 4 pixels, which leaves a 24×24 centre.
     */
    void addSpecies(Species s) throws Exception {
        // A plain placeholder image: the species' colour with a darker frame.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(s.color.darker());
        g.fillRect(0, 0, 32, 32);
        g.setColor(s.color);
        g.fillRect(4, 4, 24, 24);
        g.dispose();
        s.sprite = png(image);
        // The manifest serves this same string as relativePath, and the asset route matches
        // requests against it.
        s.spritePath = "sprites/" + s.slug + "/idle-0.png";
        s.spriteSha = hex(MessageDigest.getInstance("SHA-256").digest(s.sprite));
        species.put(s.slug, s);
    }

    /**
     * Encodes through ImageIO into memory. The resulting bytes are what gets hashed and served.
     */
    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A tamer with an existing accountId replaces the earlier entry.
     */
    void addTamer(Tamer t) { tamers.put(t.accountId, t); }

    /**
     * Returns null for an unknown account id.
     */
    public Tamer tamer(String accountId) { return tamers.get(accountId); }

    /**
     * The regex must match the whole request path, because route(HttpExchange) uses matches(). New
     * routes are appended, so an earlier route for the same method and path keeps winning.
     */
    public void route(String method, String pathRegex, Route handler) {
        routes.add(new Object[] {method, Pattern.compile(pathRegex), handler});
    }

    // ---- leases ----

    void leaseRoutes() {
        // Grants or renews the single sync lease a tamer can hold.
        route("POST", API + "/lease/acquire", call -> {
            Tamer t = call.tamer();
            long now = System.currentTimeMillis();
            String deviceId = call.str("device_id");
            // 422 when device_id is missing or blank.
            if (deviceId.isEmpty()) throw new Fail(422, "device_id_required", "device_id is required");
            Lease held = t.lease;
            // An unexpired ACTIVE lease held by another device blocks acquisition with 409. Once
            // it expires or is released, any device may take over.
            if (held != null && "ACTIVE".equals(held.status) && held.expiresAt > now && !held.deviceId.equals(deviceId)) {
                throw new Fail(409, "lease_held_by_other_device", "Another device holds the sync lease");
            }
            // The same device re-acquiring a live lease keeps its lease id and issuedAt. An
            // expired, released or absent lease leads to a fresh Lease whose id is still null.
            Lease lease = held != null && "ACTIVE".equals(held.status) && held.expiresAt > now ? held : new Lease();
            if (lease.id == null) {
                lease.id = "lease-" + UUID.randomUUID();
                lease.issuedAt = now;
            }
            lease.deviceId = deviceId;
            // key_id is overwritten on every acquire and becomes "" when the body omits it.
            lease.keyId = call.str("key_id");
            lease.status = "ACTIVE";
            lease.expiresAt = now + LEASE_MS;
            t.lease = lease;
            return leaseJson(t, now);
        });
        // Needs the current lease id and device. It moves expiry to now plus 30 minutes, not to
        // the old expiry plus 30 minutes.
        route("POST", API + "/lease/heartbeat", call -> {
            Tamer t = call.tamer();
            long now = System.currentTimeMillis();
            Lease lease = activeLease(t, call.str("lease_id"), call.str("device_id"), now);
            lease.expiresAt = now + LEASE_MS;
            return leaseJson(t, now);
        });
        // The released lease stays in t.lease. Because it is no longer ACTIVE, the next acquire
        // builds a new lease with a new id.
        route("POST", API + "/lease/release", call -> {
            Tamer t = call.tamer();
            Lease lease = activeLease(t, call.str("lease_id"), call.str("device_id"), System.currentTimeMillis());
            lease.status = "RELEASED";
            return obj("released", true, "lease_id", lease.id);
        });
    }

    /**
     * Used by heartbeat, release, action upload and manifest. Every one of the five conditions
     * must hold, and an expiry equal to now already counts as expired, giving 409.
     */
    Lease activeLease(Tamer t, String leaseId, String deviceId, long now) {
        Lease lease = t.lease;
        if (lease == null || !lease.id.equals(leaseId) || !lease.deviceId.equals(deviceId)
                || !"ACTIVE".equals(lease.status) || lease.expiresAt <= now) {
            throw new Fail(409, "lease_not_active", "No active lease " + leaseId + " for this device");
        }
        return lease;
    }

    /**
     * Reports the chain head and snapshot id next to the lease, so the device knows from which seq
     * and prev_hash to continue uploading.
     */
    Map<String, Object> leaseJson(Tamer t, long now) {
        Lease l = t.lease;
        return obj("account_id", t.accountId, "server_time_epoch_ms", now, "web_locked", false,
                "lease", obj("lease_id", l.id, "status", l.status, "key_id", l.keyId,
                        "issued_at_epoch_ms", l.issuedAt, "expires_at_epoch_ms", l.expiresAt),
                "sync", obj("last_action_seq_acked", t.ackedSeq, "last_action_hash", t.tipHash,
                        "last_snapshot_id", t.snapshotId()));
    }

    // ---- actions and manifest ----

    void syncRoutes() {
        // Appends uploaded actions to the tamer's hash chain. It needs the active lease of the
        // calling device.
        route("POST", API + "/sync/actions", call -> {
            Tamer t = call.tamer();
            long now = System.currentTimeMillis();
            Lease lease = activeLease(t, call.str("lease_id"), call.str("device_id"), now);
            int accepted = 0;
            // A missing "actions" key reads as an empty list. Actions are checked in the order
            // sent.
            for (Object o : (List<?>) call.body.getOrDefault("actions", List.of())) {
                @SuppressWarnings("unchecked") Map<String, Object> a = (Map<String, Object>) o;
                // seq must be a JSON number. A missing or non-numeric seq throws, and dispatch
                // answers 400.
                long seq = ((Number) a.get("seq")).longValue();
                // Already-acked seqs are skipped, so a batch that overlaps the acked part is taken
                // from its first new action on. A batch made only of acked actions accepts nothing
                // and gets the 409 below.
                if (seq <= t.ackedSeq) continue;
                // Hashes the five fields joined by "|". A missing field joins as the text "null".
                // For the first action the fourth part is "GENESIS".
                String hash = sha256(seq + "|" + a.get("action_type") + "|" + a.get("occurred_at_epoch_ms") + "|"
                        + a.get("prev_hash") + "|" + a.get("canonical_payload"));
                // The chain is acked up to the first action that does not continue it.
                if (seq != t.ackedSeq + 1 || !t.tipHash.equals(a.get("prev_hash")) || !hash.equals(a.get("action_hash"))) break;
                // Accepting an action moves the head: ackedSeq becomes this seq and tipHash this
                // hash, so the next action must have seq + 1 and prev_hash equal to this hash.
                t.actions.add(a);
                t.ackedSeq = seq;
                t.tipHash = hash;
                accepted++;
            }
            // One version bump per upload, however many actions it accepted.
            if (accepted > 0) t.version++;
            else if (!((List<?>) call.body.getOrDefault("actions", List.of())).isEmpty()) {
                throw new Fail(409, "action_chain_mismatch", "Actions do not continue the chain at seq " + (t.ackedSeq + 1));
            }
            // The reply always carries the current head, including when some trailing actions were
            // left unaccepted.
            return obj("lease_id", lease.id, "acked_action_seq", t.ackedSeq, "server_action_hash", t.tipHash,
                    "server_time_epoch_ms", now);
        });
        // The lease id and device id come from the query string, since this is a GET with no body.
        route("GET", API + "/sync/manifest", call -> {
            Tamer t = call.tamer();
            long now = System.currentTimeMillis();
            Lease lease = activeLease(t, call.query.getOrDefault("lease_id", ""), call.query.getOrDefault("device_id", ""), now);
            String snapshotId = t.snapshotId();
            // full is true unless since_snapshot_id equals the current snapshot. A client that is
            // up to date gets empty asset and content lists but still receives customizations and
            // inventory.
            boolean full = !snapshotId.equals(call.query.getOrDefault("since_snapshot_id", ""));
            long expiresAt = now + MANIFEST_MS;
            // For example "manifest-v1|tamer-1|lease-…|snap-tamer-1-1|" followed by the expiry
            // epoch ms. The client needs this exact string to check the signature.
            String material = String.join("|", "manifest-v1", t.accountId, lease.id, snapshotId, Long.toString(expiresAt));
            List<Object> assets = new ArrayList<>();
            List<Object> digimon = new ArrayList<>(), attacks = new ArrayList<>(), sprites = new ArrayList<>();
            for (Species s : species.values()) {
                // When the snapshot is current the loop adds nothing, which leaves every content
                // list empty.
                if (!full) break;
                assets.add(obj(BLANK_KEY, "sprite-" + s.slug, "relativePath", s.spritePath, "sha256", s.spriteSha,
                        "byteSize", s.sprite.length));
                // Only koromon lists an evolution target: agumon, once it is at least 4 hours old.
                // This matches the single edge in the list of edges.
                digimon.add(obj("slug", s.slug, "name", s.name, "stage", s.stage, "family", "", "type", s.type,
                        "base_hp", s.hp, "base_mp", s.mp, "base_offense", s.offense, "base_defense", s.defense,
                        "base_speed", s.speed, "base_brains", s.brains, "signature_attack_slug", s.attackSlug,
                        "evolution_targets", s.slug.equals("koromon")
                                ? List.of(obj("to_slug", "agumon", "to_stage", "Rookie", "criteria", obj("age_hours", obj("min", 4))))
                                : List.of()));
                attacks.add(obj("attack_slug", s.attackSlug, "owner_slug", s.slug, "name", s.attackName, "element", s.element,
                        "power", s.power, "mp_cost", s.power / 4, "accuracy", 95, "usable_stage", "Any", "can_learn", true));
                sprites.add(obj(BLANK_KEY, "sprite-" + s.slug, "digimon_slug", s.slug, "relative_path", s.spritePath,
                        "animation_type", "idle", "frame_key", "idle-0", "frame_index", 0, "duration_ms", 350,
                        "is_looping", true, "is_silhouette", false, "sha256", s.spriteSha, "byte_size", s.sprite.length));
            }
            // Icons are listed only in a full manifest, the same as the sprites.
            if (full) for (Map.Entry<String, byte[]> icon : menuIcons.entrySet()) {
                assets.add(obj(BLANK_KEY, "menu-" + icon.getKey(), "relativePath", icon.getKey(),
                        "sha256", menuIconShas.get(icon.getKey()), "byteSize", icon.getValue().length));
            }
            List<Object> edges = full ? List.of(obj(BLANK_KEY, 1, "from_slug", "koromon", "to_slug", "agumon", "from_stage",
                    "In Training", "to_stage", "Rookie", "requires_x_antibody", false, "criteria", obj("age_hours", obj("min", 4)),
                    "criteria_summary", "4h")) : List.of();
            List<Object> inventory = new ArrayList<>();
            // Builds the inventory rows. The slug "meat" becomes a food row priced 50, and every
            // other slug becomes the Bandage medicine row priced 120.
            t.items.forEach((slug, qty) -> inventory.add(slug.equals("meat")
                    ? obj("slug", slug, "name", "Meat", "category", "food", "item_type", "food", "qty", qty, "stack_max", 99, "price", 50)
                    : obj("slug", slug, "name", "Bandage", "category", "medicine", "item_type", "medicine", "qty", qty, "stack_max", 99, "price", 120)));
            // partnerSlug must be a registered species; the constructor only uses "koromon" and
            // "agumon".
            Species partner = species.get(t.partnerSlug);
            // The partner's id is t.id × 50, which gives 50 for tamer 1 and 100 for tamer 2. Its
            // combat stats come from the species, and the care stats are fixed values.
            Map<String, Object> loaded = obj(BLANK_KEY, t.id * 50, "species_slug", partner.slug, "species_name", partner.name,
                    "nickname", t.partnerName, "stage", partner.stage, "hunger", 30, "energy", 80, "virus", 0, "happiness", 70,
                    "discipline", 50, "weight_grams", 300, "level", 1, "offense", partner.offense, "defense", partner.defense,
                    "speed", partner.speed, "brains", partner.brains, "digivolution_clock", 60);
            // The signature is HMAC-SHA256 of the material, keyed by the bearer token, so it
            // changes after logout. previousSnapshotId echoes what the client sent, or "" if it
            // sent nothing.
            return obj("accountId", t.accountId, "leaseId", lease.id, "snapshotId", snapshotId,
                    "previousSnapshotId", call.query.getOrDefault("since_snapshot_id", ""),
                    "signedAtEpochMs", now, "expiresAtEpochMs", expiresAt,
                    "signature_algo", "hmac-sha256-bearer-v1", "signature_material", material,
                    "signature", hmac(t.token, material), "assets", assets, "removedPaths", List.of(),
                    "customizations", obj(
                            "sysanor", obj("version", 1, "updated_at", "2026-01-01T00:00:00Z", "theme", obj("body", "#3A7BD4",
                                    "accent", "#545458", "buttons_top", "#545458", "buttons_middle", "#545458", "buttons_bottom", "#545458")),
                            "tamer", obj("account_id", t.accountId, "display_name", t.name, "trust_tier", "standard", "level", 1,
                                    "bits", t.bits, "updated_at", "2026-01-01T00:00:00Z", "loaded_partners", List.of(loaded)),
                            "inventory", inventory),
                    "content_pack", obj("version", "standin-pack-1", "generated_at", "2026-01-01T00:00:00Z", "has_payload", full,
                            "counts", obj("digimon", digimon.size(), "attack_specs", attacks.size(),
                                    "evolution_edges", edges.size(), "sprite_assets", sprites.size()),
                            "digimon", digimon, "attack_specs", attacks, "evolution_edges", edges, "sprite_assets", sprites));
        });
    }

    // ---- notifications ----

    void notificationRoutes() {
        route("GET", API + "/notifications", call -> {
            Tamer t = call.tamer();
            // The limit defaults to 50 and is clamped to 1..100, so "0" gives 1 and "500" gives
            // 100. Non-numeric text throws, and dispatch answers 400.
            int limit = Math.max(1, Math.min(100, Integer.parseInt(call.query.getOrDefault("limit", "50"))));
            // Returns the oldest entries first, in arrival order. Nothing is removed here; entries
            // stay until acknowledged, and pending_count is the whole inbox size.
            return obj("notifications", new ArrayList<>(t.inbox.subList(0, Math.min(limit, t.inbox.size()))),
                    "pending_count", t.inbox.size(), "poll_after_seconds", 900, "server_time_epoch_ms", System.currentTimeMillis());
        });
        // Removes the listed notifications from the inbox.
        route("POST", API + "/notifications/ack", call -> {
            Tamer t = call.tamer();
            List<Object> acked = new ArrayList<>();
            // Ids must be JSON numbers. An unknown id, or an id repeated in the same request,
            // removes nothing and is left out of acknowledged_ids.
            for (Object id : (List<?>) call.body.getOrDefault("notification_ids", List.of())) {
                long wanted = ((Number) id).longValue();
                if (t.inbox.removeIf(n -> ((Number) n.get(BLANK_KEY)).longValue() == wanted)) acked.add(wanted);
            }
            return obj("acknowledged_ids", acked, "server_time_epoch_ms", System.currentTimeMillis());
        });
    }

    /**
     * Adds a notification to the tamer's inbox. Its id comes from the shared nextId counter, so
     * notification ids never repeat challenge ids.
     */
    void notify(Tamer t, String eventType, String title, String body, Map<String, Object> payload) {
        t.inbox.add(obj(BLANK_KEY, ++nextId, "title", title, "body", body, "event_type", eventType, "category", "battle",
                "severity", "info", "action", "battle", "payload", payload, "occurred_at_epoch_ms", System.currentTimeMillis()));
    }

    // ---- battle challenges ----

    void battleRoutes() {
        // Sorts the viewer's challenges into three lists. Pending ones go to incoming or outgoing
        // by the viewer's role, and accepted or declined ones the viewer took part in go to
        // recent.
        route("GET", API + "/battle/challenges", call -> {
            Tamer t = call.tamer();
            List<Object> incoming = new ArrayList<>(), outgoing = new ArrayList<>(), recent = new ArrayList<>();
            for (Map<String, Object> c : challenges.values()) {
                boolean pending = "pending".equals(c.get("status"));
                // The stored ids are Long, and t.id is boxed to Long, so equals compares values.
                if (pending && c.get("challenged_id").equals(t.id)) incoming.add(challengeJson(c, t));
                else if (pending && c.get("challenger_id").equals(t.id)) outgoing.add(challengeJson(c, t));
                else if (c.get("challenged_id").equals(t.id) || c.get("challenger_id").equals(t.id)) recent.add(challengeJson(c, t));
            }
            return obj("incoming", incoming, "outgoing", outgoing, "recent", recent, "server_time_epoch_ms", System.currentTimeMillis());
        });
        // Creates a pending challenge against another tamer and notifies that tamer.
        route("POST", API + "/battle/challenges/friend", call -> {
            Tamer t = call.tamer();
            Object target = call.body.get("challenged_tamer_id");
            Tamer other = null;
            // challenged_tamer_id must be a JSON number. A string id never matches, and naming
            // oneself gets the same 404 as an unknown id.
            for (Tamer x : tamers.values()) if (target instanceof Number && x.id == ((Number) target).longValue()) other = x;
            if (other == null || other == t) throw new Fail(404, "tamer_not_found", "No such friend to challenge");
            long now = System.currentTimeMillis();
            long id = ++nextId;
            // mode defaults to "natural". The decision is due 300,000 ms (5 minutes) after
            // creation. The room takes the challenge's id, so challenge 1002 gets room code
            // "R1002".
            Map<String, Object> c = obj("challenge_id", id, "status", "pending", "mode", call.str("mode").isEmpty() ? "natural" : call.str("mode"),
                    "note", call.str("note"), "decision_due_at_epoch_ms", now + 5 * 60 * 1000L,
                    "challenger_id", t.id, "challenged_id", other.id, "room_id", id, "room_code", "R" + id, "room_status", "waiting");
            challenges.put(id, c);
            // The challenged tamer sees this in its next notifications poll, with the challenge id
            // in the payload.
            notify(other, "battle.challenge", "Battle challenge", t.name + " challenges you to a battle.", obj("challenge_id", id));
            return obj("challenge", challengeJson(c, t));
        });
        // Only the challenged tamer may answer, and only once. The challenger, or anyone else,
        // gets 404, and a second answer gets 409.
        route("POST", API + "/battle/challenges/(\\d+)/respond", call -> {
            Tamer t = call.tamer();
            Map<String, Object> c = challenges.get(Long.parseLong(call.path.group(1)));
            if (c == null || !c.get("challenged_id").equals(t.id)) throw new Fail(404, "challenge_not_found", "No such challenge");
            if (!"pending".equals(c.get("status"))) throw new Fail(409, "challenge_not_pending", "The challenge was already answered");
            long now = System.currentTimeMillis();
            // Only the exact decision "accept" accepts. Any other text, or no decision at all,
            // declines.
            if ("accept".equals(call.str("decision"))) {
                c.put("status", "accepted");
                c.put("accepted_at_epoch_ms", now);
                c.put("room_status", "open");
            } else {
                c.put("status", "declined");
                c.put("resolved_at_epoch_ms", now);
                c.put("room_status", "closed");
            }
            return obj("challenge", challengeJson(c, t));
        });
    }

    /**
     * The flags depend on who asks. is_outgoing is simply !is_incoming, and can_respond is true
     * only for the challenged tamer while the challenge is pending.
     */
    Map<String, Object> challengeJson(Map<String, Object> c, Tamer viewer) {
        Tamer challenger = byId((Long) c.get("challenger_id")), challenged = byId((Long) c.get("challenged_id"));
        boolean incoming = challenged == viewer, pending = "pending".equals(c.get("status"));
        Map<String, Object> out = obj("challenge_id", c.get("challenge_id"), "status", c.get("status"), "mode", c.get("mode"),
                "note", c.get("note"), "decision_due_at_epoch_ms", c.get("decision_due_at_epoch_ms"),
                "challenger", obj(BLANK_KEY, challenger.id, "name", challenger.name),
                "challenged", obj(BLANK_KEY, challenged.id, "name", challenged.name),
                "room", obj(BLANK_KEY, c.get("room_id"), "room_code", c.get("room_code"), "status", c.get("room_status")),
                "can_respond", incoming && pending, "is_incoming", incoming, "is_outgoing", !incoming);
        // The timestamps appear only once respond has set them, so a pending challenge has
        // neither.
        if (c.containsKey("accepted_at_epoch_ms")) out.put("accepted_at_epoch_ms", c.get("accepted_at_epoch_ms"));
        if (c.containsKey("resolved_at_epoch_ms")) out.put("resolved_at_epoch_ms", c.get("resolved_at_epoch_ms"));
        return out;
    }

    /**
     * Returns null when no tamer has the id.
     */
    Tamer byId(long id) {
        for (Tamer t : tamers.values()) if (t.id == id) return t;
        return null;
    }

    // ---- phone sign-in with a passkey ----

    /** A sign-in the web opened for a tamer: the phone that scans its link proves itself with a passkey. */
    static final class Ceremony { Tamer tamer; String approvalToken, challenge, operation; }

    /**
     * Keyed by ceremony id. An entry is removed after a successful completion, so a sign-in link
     * works only once.
     */
    final Map<String, Ceremony> ceremonies = new HashMap<>();
    /** Registered passkeys: credential id to the tamer and the public key (X.509 DER). */
    final Map<String, Object[]> passkeys = new HashMap<>();

    /** Opens a sign-in for the tamer, as its web page does when it shows the phone link's QR code. */
    public void openPhoneSignIn(String ceremonyId, String approvalToken, Tamer t) {
        // Opening a ceremony with an id that is already in use replaces the earlier ceremony.
        Ceremony c = new Ceremony();
        c.tamer = t;
        c.approvalToken = approvalToken;
        ceremonies.put(ceremonyId, c);
    }

    /**
     * The ceremony id is URL-decoded from the path. A wrong approval_token gets the same 404 as an
     * unknown ceremony.
     */
    Ceremony ceremony(Call call) {
        Ceremony c = ceremonies.get(decode(call.path.group(1)));
        if (c == null || !c.approvalToken.equals(call.str("approval_token"))) {
            throw new Fail(404, "ceremony_not_found", "This sign-in link is not valid any more.");
        }
        return c;
    }

    /** The relying party is the public host the phone called, as the browser's origin would be. */
    static String host(Call call) { return call.exchange.getRequestHeaders().getFirst("Host"); }

    /**
     * A sign-in needs /options before /complete, because complete checks the challenge that
     * options stored on the ceremony.
     */
    void passwordlessRoutes() {
        String ceremonyPath = "/api/passwordless/phone/ceremonies/([^/]*)";
        // Every call draws a new 32-byte challenge and overwrites the previous one, so only the
        // answer to the latest options call can complete.
        route("POST", ceremonyPath + "/options", call -> {
            Ceremony c = ceremony(call);
            byte[] challenge = new byte[32];
            new SecureRandom().nextBytes(challenge);
            c.challenge = b64(challenge);
            // The port is stripped from the Host header, so "name:8443" gives the relying-party id
            // "name".
            String rpId = host(call).replaceFirst(":\\d+$", "");
            List<Object> own = new ArrayList<>();
            for (Map.Entry<String, Object[]> e : passkeys.entrySet()) {
                // Compares tamers by identity, so only passkeys registered for this ceremony's
                // tamer are offered.
                if (e.getValue()[0] == c.tamer) own.add(obj("type", "public-key", "id", e.getKey()));
            }
            // A tamer with no registered passkey gets a create (registration) ceremony. Once one
            // exists, later sign-ins are get (assertion) ceremonies.
            c.operation = own.isEmpty() ? "create" : "get";
            // Algorithm -7 is the COSE identifier for ECDSA with P-256 and SHA-256, which matches
            // the SHA256withECDSA check used for get. The user id is the base64url of the account
            // id.
            Map<String, Object> publicKey = own.isEmpty()
                    ? obj("challenge", c.challenge, "rp", obj("id", rpId, "name", "Sysanor"),
                            "user", obj("id", b64(c.tamer.accountId.getBytes(StandardCharsets.UTF_8)), "name", c.tamer.name, "displayName", c.tamer.name),
                            "pubKeyCredParams", List.of(obj("type", "public-key", "alg", -7)), "attestation", "none",
                            "authenticatorSelection", obj("residentKey", "required", "userVerification", "required"))
                    : obj("challenge", c.challenge, "rpId", rpId, "allowCredentials", own, "userVerification", "required");
            return obj("operation", c.operation, "publicKey", publicKey);
        });
        // Checks the phone's passkey answer and, if it holds, returns the tamer's pairing
        // credentials.
        route("POST", ceremonyPath + "/complete", call -> {
            Ceremony c = ceremony(call);
            @SuppressWarnings("unchecked")
            Map<String, Object> credential = (Map<String, Object>) call.body.get("credential");
            @SuppressWarnings("unchecked")
            Map<String, Object> response = (Map<String, Object>) credential.get("response");
            byte[] clientDataJson = unb64((String) response.get("clientDataJSON"));
            @SuppressWarnings("unchecked")
            Map<String, Object> clientData = (Map<String, Object>) Json.parse(new String(clientDataJson, StandardCharsets.UTF_8));
            if (c.challenge == null || !c.challenge.equals(clientData.get("challenge"))
                    || !("webauthn." + c.operation).equals(clientData.get("type"))
                    || !("https://" + host(call)).equals(clientData.get("origin"))) {
                throw new Fail(400, "passkey_rejected", "The passkey answered another request.");
            }
            String id = (String) credential.get("id");
            String recoveryPhrase = null;
            if (c.operation.equals("create")) {
                // Stores the credential id with its tamer and the key bytes the phone sent. The
                // get branch later reads those bytes as an X.509 DER EC key.
                passkeys.put(id, new Object[] {c.tamer, unb64((String) response.get("publicKey"))});
                byte[] raw = new byte[12];
                new SecureRandom().nextBytes(raw);
                // The recovery phrase is 12 random bytes as 24 hex characters. A dash goes after
                // every 4 characters except at the end, giving six groups joined by five dashes.
                // It is issued only on registration and is null after a get.
                recoveryPhrase = hex(raw).replaceAll("(.{4})(?!$)", "$1-");
            } else {
                Object[] passkey = passkeys.get(id);
                // The signed data is the authenticator data followed by the SHA-256 of the raw
                // clientDataJSON bytes, which is how WebAuthn assertions are formed.
                Signature verify = Signature.getInstance("SHA256withECDSA");
                PublicKey key = passkey == null ? null : KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec((byte[]) passkey[1]));
                if (key != null) {
                    verify.initVerify(key);
                    verify.update(unb64((String) response.get("authenticatorData")));
                    verify.update(MessageDigest.getInstance("SHA-256").digest(clientDataJson));
                }
                // An unknown credential id, a key registered to another tamer, or a bad signature
                // all give 401, and the ceremony stays open.
                if (key == null || passkey[0] != c.tamer || !verify.verify(unb64((String) response.get("signature")))) {
                    throw new Fail(401, "passkey_rejected", "The passkey's signature does not match.");
                }
            }
            // Removed only after every check has passed, so failed attempts can be retried with
            // the same link.
            ceremonies.values().remove(c);
            long now = System.currentTimeMillis();
            String base = "https://" + host(call);
            // The base URLs come from the Host header, not from apiBaseUrl(), so the phone keeps
            // the host name it called. The 30-day expiry is only reported; tamer() checks nothing
            // but the token.
            return obj("type", "sysanor_mobile_pairing_v3", "account_id", c.tamer.accountId, "auth_token", c.tamer.token,
                    "api_base_url", base, "asset_base_url", base + ASSETS,
                    "issued_at", java.time.Instant.ofEpochMilli(now).toString(),
                    "expires_at", java.time.Instant.ofEpochMilli(now + 30L * 24 * 3600 * 1000).toString(),
                    "recovery_phrase", recoveryPhrase);
        });
        // The phone's token stops working; the web opens a new sign-in for the next pairing.
        route("POST", "/api/passwordless/phone/logout", call -> {
            // Only the token changes. Account, inventory, chain and passkeys stay, and the old
            // token gets 401 from then on.
            Tamer t = call.tamer();
            byte[] raw = new byte[24];
            new SecureRandom().nextBytes(raw);
            t.token = hex(raw);
            return obj("logged_out", true, "account_id", t.accountId);
        });
    }

    /**
     * URL-safe alphabet with no padding, which is the form WebAuthn fields use. unb64 decodes the
     * same alphabet.
     */
    static String b64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    static byte[] unb64(String text) { return Base64.getUrlDecoder().decode(text); }

    // ---- server ----

    public SysanorServerStandIn start(int port) throws Exception {
        // Binds to the loopback address only. Port 0 lets the system choose a port, and port()
        // then reports the real one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::dispatch);
        // The four worker threads still run handlers one at a time, because dispatch locks on this
        // object.
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    /** Also serves HTTPS on the port with the certificate in stubs/host/standin-tls.p12 (run from the project folder). */
    public SysanorServerStandIn startHttps(int port) throws Exception {
        // The relative path resolves against the working directory, so the JVM must start in the
        // project folder.
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/host/standin-tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::dispatch);
        // Shares the pool made by start, so start should run first, as main does.
        https.setExecutor(executor);
        https.start();
        return this;
    }

    /**
     * Reports the HTTP listener's port, not the HTTPS one.
     */
    public int port() { return server.getAddress().getPort(); }

    /**
     * This is always the plain-HTTP loopback URL. Passkey pairing hands out the https base taken
     * from the Host header instead.
     */
    public String apiBaseUrl() { return "http://127.0.0.1:" + port(); }

    public String assetBaseUrl() { return apiBaseUrl() + ASSETS; }

    /**
     * Stops both listeners without waiting and interrupts the shared pool. It needs start to have
     * run, since server is used unconditionally.
     */
    public void stop() {
        server.stop(0);
        if (https != null) https.stop(0);
        executor.shutdownNow();
    }

    /**
     * Handlers run under the lock, so the shared maps and counters change one request at a time.
     * Encoding and sending happen after the lock is released.
     */
    void dispatch(HttpExchange exchange) {
        int status = 200;
        byte[] bytes;
        String type = "application/json";
        try {
            Object result;
            synchronized (this) {
                result = route(exchange);
            }
            // Only the asset route returns raw bytes, and those are always PNG.
            if (result instanceof byte[]) {
                bytes = (byte[]) result;
                type = "image/png";
            } else {
                bytes = Json.write(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            status = fail.status;
            bytes = Json.write(obj("error", fail.error, "message", fail.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            bytes = Json.write(obj("error", "bad_request", "message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is known in advance because the whole body is built in memory before any
            // headers go out.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    /**
     * Matches routes in registration order. The body is read and parsed only after a route
     * matches.
     */
    private Object route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        for (Object[] r : routes) {
            Matcher m = ((Pattern) r[1]).matcher(path);
            if (r[0].equals(exchange.getRequestMethod()) && m.matches()) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                @SuppressWarnings("unchecked")
                Map<String, Object> body = text.isBlank() ? Map.of() : (Map<String, Object>) Json.parse(text);
                return ((Route) r[2]).handle(new Call(exchange, m, body));
            }
        }
        // An unknown path gets 404, and so does a known path called with the wrong method.
        throw new Fail(404, "not_found", exchange.getRequestMethod() + " " + path);
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the HTTP port, and an optional args[1] is the HTTPS port.
        SysanorServerStandIn standIn = new SysanorServerStandIn().start(Integer.parseInt(args[0]));
        if (args.length > 1) {
            standIn.startHttps(Integer.parseInt(args[1]));
            // The app's links carry a blank ceremony id and approval token.
            standIn.openPhoneSignIn("", "", standIn.tamer("tamer-1"));
            System.out.println("HTTPS on port " + args[1] + "; phone sign-in link for tamer-1: https://app.example/auth/phone/approve");
        }
        System.out.println("Game server stand-in on " + standIn.apiBaseUrl() + " (assets " + standIn.assetBaseUrl() + ")");
        // The tokens are printed because they are random on each run and no other way to get them
        // is shown.
        for (Tamer t : standIn.tamers.values()) {
            System.out.println("  tamer " + t.id + " " + t.name + ": account_id=" + t.accountId + " auth_token=" + t.token);
        }
    }

    // ---- helpers ----

    public static Map<String, Object> obj(Object... kv) {
        // Arguments are read as key/value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException. A
        // repeated key keeps its first position but takes the last value.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /**
     * "+" becomes a space and %XX escapes are read as UTF-8. A malformed escape throws, which
     * gives 400.
     */
    static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /**
     * Two lowercase hex digits per byte, so {0x0f, 0xa0} becomes "0fa0" and 24 bytes become 48
     * characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The key is the UTF-8 bytes of the given text, which here is the tamer's bearer token.
     */
    static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Hand-written JSON: objects become maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        /**
         * Cursor into s. Each parse step advances it past what it has consumed.
         */
        private int i;
        private Json(String s) { this.s = s; }

        /**
         * The text must be exactly one value, with only whitespace after it. "{} x" fails the
         * trailing check.
         */
        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.ws();
            if (json.i != text.length()) throw new IllegalArgumentException("Trailing JSON at " + json.i);
            return value;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        /**
         * Recursive descent. Running off the end of the text throws
         * StringIndexOutOfBoundsException, which dispatch answers with 400.
         */
        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return map; }
                // Each pass reads a key, a colon and a value, then consumes one character and
                // loops again if that character was a comma. For {"a":1,"b":2} the loop runs twice
                // and ends on '}'. A trailing comma, as in {"a":1,}, makes string() fail on '}'.
                do {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    map.put(key, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("Expected } at " + (i - 1));
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return list; }
                do { list.add(value()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("Expected ] at " + (i - 1));
                return list;
            }
            if (c == '"') return string();
            // Literals are matched by prefix only. "trueX" yields true and leaves X, which the
            // next separator check or the trailing check then rejects.
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw new IllegalArgumentException("Unexpected JSON at " + start);
            // Optional minus plus digits becomes a Long, so "42" is a Long while "4.0" and "1e3"
            // are Doubles. An integer beyond the long range throws.
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("Expected " + c + " at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            // Map keys are turned into text with String.valueOf and written as JSON strings.
            if (v == null) sb.append("null");
            else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (v instanceof Number || v instanceof Boolean) sb.append(v);
            else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
