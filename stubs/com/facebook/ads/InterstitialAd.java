// Stand-in for the Facebook ad SDK (an ad service, not rebuilt here): it has no ad to show, so
// loadAd answers at once that none could be had.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // This stub always fails at once with NO_FILL; the SDK loads asynchronously.
        listener.onError(this, AdError.NO_FILL);
    }

    public boolean show() {
        return false;
    }
}
