// Stand-in for Nearby Connections' Strategy: advertisers and discoverers only see each other under the same one.
package com.google.android.gms.nearby.connection;

/**
 * Only P2P_POINT_TO_POINT exists here, whereas Play services also has P2P_CLUSTER and P2P_STAR.
 */
public final class Strategy {
    public static final Strategy P2P_POINT_TO_POINT = new Strategy();

    private Strategy() {}
}
