// Stand-in for the Facebook ad SDK (an ad service, not rebuilt here): what an interstitial tells the app.
package com.facebook.ads;

/**
 * This stub lacks the SDK listener's display, click and impression callbacks.
 */
public interface InterstitialAdListener {
    void onAdLoaded(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);
}
