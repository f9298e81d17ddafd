// Stand-in for Nearby Connections' ConnectionInfo: the other side's name and the digits both sides are shown.
package com.google.android.gms.nearby.connection;

/**
 * Lacks isIncomingConnection, which Play services' ConnectionInfo has.
 */
public final class ConnectionInfo {
    private final String endpointName;
    private final String authenticationDigits;

    ConnectionInfo(String endpointName, String authenticationDigits) {
        this.endpointName = endpointName;
        this.authenticationDigits = authenticationDigits;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationDigits() {
        return authenticationDigits;
    }
}
