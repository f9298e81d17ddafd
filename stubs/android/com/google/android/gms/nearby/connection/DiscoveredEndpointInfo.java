// Stand-in for Nearby Connections' DiscoveredEndpointInfo: the name an advertiser announces.
package com.google.android.gms.nearby.connection;

/**
 * Lacks getServiceId, which Play services' version has.
 */
public final class DiscoveredEndpointInfo {
    private final String endpointName;

    DiscoveredEndpointInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
