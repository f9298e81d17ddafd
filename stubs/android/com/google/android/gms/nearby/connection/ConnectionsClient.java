// Stand-in for Google Play services' Nearby Connections client (play-services-nearby is not served; Play services
// is a host program on the phone). It is a radio inside this process: advertisers and discoverers of the same
// service id and strategy find each other, a requested connection shows both sides the same authentication digits,
// comes up once both accept (or ends when one rejects), carries byte payloads both ways in order, and tells the
// other side when one disconnects. Callbacks and task listeners run on the main thread, as from Play services.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConnectionsClient {
    private static final List<ConnectionsClient> RADIO = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String endpointId;
    private String advertisedName;
    private String advertisedServiceId;
    private Strategy advertisedStrategy;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveryServiceId;
    private Strategy discoveryStrategy;
    private EndpointDiscoveryCallback discoveryCallback;
    /** This side of each connection, pending or up, by the other side's endpoint id. */
    private final Map<String, Link> links = new HashMap<>();

    private static final class Link {
        final ConnectionsClient peer;
        final ConnectionLifecycleCallback callback;
        PayloadCallback payloadCallback;
        boolean connected;

        Link(ConnectionsClient peer, ConnectionLifecycleCallback callback) {
            this.peer = peer;
            this.callback = callback;
        }
    }

    public ConnectionsClient() {
        synchronized (RADIO) {
            endpointId = String.format(Locale.ROOT, "E%03d", RADIO.size() + 1);
            RADIO.add(this);
        }
    }

    /**
     * No runtime permission is checked here, whereas Play services fails advertising, discovery
     * and connections when the app lacks the permissions Nearby needs.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        if (advertisedServiceId != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING);
        advertisedName = name;
        advertisedServiceId = serviceId;
        advertisedStrategy = options.strategy;
        advertisingCallback = callback;
        for (ConnectionsClient other : others()) {
            EndpointDiscoveryCallback found = other.discoveryCallback;
            if (other.sees(this)) other.post(() -> { if (other.discoveryCallback == found) found.onEndpointFound(endpointId, new DiscoveredEndpointInfo(name)); });
        }
        // Every task returned here is already complete, whereas Play services' tasks complete
        // later, once its service has handled the call.
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        if (discoveryServiceId != null) return failed(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING);
        discoveryServiceId = serviceId;
        discoveryStrategy = options.strategy;
        discoveryCallback = callback;
        for (ConnectionsClient other : others()) {
            String name = other.advertisedName;
            if (sees(other)) post(() -> { if (discoveryCallback == callback) callback.onEndpointFound(other.endpointId, new DiscoveredEndpointInfo(name)); });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        ConnectionsClient advertiser = null;
        for (ConnectionsClient other : others()) {
            if (other.endpointId.equals(endpointId) && sees(other)) advertiser = other;
        }
        if (advertiser == null) return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        if (links.containsKey(endpointId)) return failed(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
        String digits = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10_000));
        ConnectionsClient peer = advertiser;
        ConnectionLifecycleCallback peerCallback = peer.advertisingCallback;
        String peerName = peer.advertisedName;
        // Nothing limits how many links are open at once, whereas P2P_POINT_TO_POINT in Play
        // services allows a device only one connection.
        links.put(endpointId, new Link(peer, callback));
        peer.links.put(this.endpointId, new Link(this, peerCallback));
        post(() -> callback.onConnectionInitiated(endpointId, new ConnectionInfo(peerName, digits)));
        peer.post(() -> peerCallback.onConnectionInitiated(this.endpointId, new ConnectionInfo(name, digits)));
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        Link link = links.get(endpointId);
        if (link == null) return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        link.payloadCallback = payloadCallback;
        Link other = link.peer.links.get(this.endpointId);
        if (other != null && other.payloadCallback != null) {
            link.connected = true;
            other.connected = true;
            Status ok = new Status(ConnectionsStatusCodes.STATUS_OK);
            post(() -> link.callback.onConnectionResult(endpointId, new ConnectionResolution(ok)));
            link.peer.post(() -> other.callback.onConnectionResult(this.endpointId, new ConnectionResolution(ok)));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        Link link = links.get(endpointId);
        if (link == null || link.connected) return failed(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        end(endpointId, new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED), true);
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        Link link = links.get(endpointId);
        if (link == null || !link.connected) return failed(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
        PayloadCallback receiver = link.peer.links.get(this.endpointId).payloadCallback;
        Payload copy = Payload.fromBytes(payload.asBytes());
        link.peer.post(() -> receiver.onPayloadReceived(this.endpointId, copy));
        return Tasks.forResult(null);
    }

    /** The other side hears onDisconnected, or for a connection still pending, an error result. */
    public void disconnectFromEndpoint(String endpointId) {
        if (links.containsKey(endpointId)) end(endpointId, new Status(ConnectionsStatusCodes.STATUS_ERROR), false);
    }

    public void stopAdvertising() {
        if (advertisedServiceId == null) return;
        for (ConnectionsClient other : others()) {
            EndpointDiscoveryCallback lost = other.discoveryCallback;
            if (other.sees(this)) other.post(() -> { if (other.discoveryCallback == lost) lost.onEndpointLost(endpointId); });
        }
        advertisedServiceId = null;
        advertisingCallback = null;
    }

    public void stopDiscovery() {
        discoveryServiceId = null;
        discoveryCallback = null;
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        for (String id : new ArrayList<>(links.keySet())) disconnectFromEndpoint(id);
    }

    private void end(String endpointId, Status pendingStatus, boolean tellSelf) {
        Link link = links.remove(endpointId);
        Link other = link.peer.links.remove(this.endpointId);
        if (tellSelf) post(() -> link.callback.onConnectionResult(endpointId, new ConnectionResolution(pendingStatus)));
        if (other == null) return;
        if (other.connected) link.peer.post(() -> other.callback.onDisconnected(this.endpointId));
        else link.peer.post(() -> other.callback.onConnectionResult(this.endpointId, new ConnectionResolution(pendingStatus)));
    }

    private boolean sees(ConnectionsClient advertiser) {
        return discoveryServiceId != null && discoveryServiceId.equals(advertiser.advertisedServiceId)
                && discoveryStrategy == advertiser.advertisedStrategy;
    }

    private List<ConnectionsClient> others() {
        synchronized (RADIO) {
            List<ConnectionsClient> others = new ArrayList<>(RADIO);
            others.remove(this);
            return others;
        }
    }

    private void post(Runnable callback) {
        main.post(callback);
    }

    private static Task<Void> failed(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
