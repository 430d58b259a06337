// Stand-in for the ads SDK's InterstitialAd. No ad network is reached, so every load ends as the
// SDK reports an unfilled request: onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread. It
// never holds an ad and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId = null;
    private AdListener listener = null;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored, unlike the real SDK, which sends it to the ad network.
     */
    public void loadAd(AdRequest request) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** No ad is ever held. */
    public boolean isLoaded() {
        return false;
    }

    /** There is nothing to show. */
    public void show() {
    }
}
