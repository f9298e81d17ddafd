// Stand-in for Google Play services' Nearby entry point (play-services-nearby is not served; Play services is a
// host program on the phone). Each call hands out a new client: one client is one device of the in-process radio.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {}

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient();
    }
}
