// Stand-in for the ads SDK's AdListener: the callbacks an interstitial reports to.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was closed. */
    public void f() {
    }

    /** The ad could not be loaded; errorCode as in AdRequest. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The user left the app through the ad. */
    public void i() {
    }

    /** The ad was opened. */
    public void j() {
    }

    /** The ad was loaded. */
    public void k() {
    }

    /** The ad was clicked. */
    public void l() {
    }
}
