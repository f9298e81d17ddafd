// Stand-in for Nearby Connections' PayloadCallback; the stand-in delivers byte payloads whole, so it reports no
// transfer updates.
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {
    public abstract void onPayloadReceived(String endpointId, Payload payload);

    public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
