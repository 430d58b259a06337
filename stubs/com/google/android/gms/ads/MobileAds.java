// Stand-in for the ads SDK's MobileAds (no ad network is reached): initialising keeps the app id.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    static String appId = null;

    /** Initialises the SDK with the app's ad id. */
    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
