// Stand-in for Nearby Connections' PayloadTransferUpdate (named by PayloadCallback only).
package com.google.android.gms.nearby.connection;

/**
 * Empty and never built, unlike Play services' progress update.
 */
public final class PayloadTransferUpdate {
    private PayloadTransferUpdate() {}
}
