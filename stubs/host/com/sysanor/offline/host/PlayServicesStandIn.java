/*
 * STAND-IN for Google Play services' presence on the phone, which the Robolectric host does not have: a
 * Robolectric shadow of GoogleApiAvailabilityLight whose availability check finds Play services once a package
 * named com.google.android.gms is installed (shadowOf(packageManager).installPackage), without the signature
 * check the real one makes. A test names it in @Config(shadows = PlayServicesStandIn.class).
 */
package com.sysanor.offline.host;

import android.content.Context;
import android.content.pm.PackageManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailabilityLight.class)
public class PlayServicesStandIn {
    public static final String PACKAGE = "com.google.android.gms";

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            // Any installed copy gives SUCCESS here; the real check can return
            // SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED.
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException missing) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
