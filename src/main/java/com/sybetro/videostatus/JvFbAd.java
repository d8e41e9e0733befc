/*
 * Loads a Facebook interstitial for the placement id in the string resource fb_placement_id, shows
 * it as soon as it has loaded, and then hands control back through the caller's callback, either
 * when the shown ad is dismissed or when loading fails. Each call builds its own InterstitialAd,
 * which only the listener holds, so the shared instance keeps no state between calls.
 */
package com.sybetro.videostatus;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * The Facebook interstitial ad: loads one, shows it, and calls back once it is closed, or at once
 * when none could be had.
 */
public class JvFbAd {
    private static final JvFbAd instance = new JvFbAd();

    public interface MyCallback {
        void callbackCall();
    }

    public static JvFbAd getInstance() {
        return instance;
    }

    public void displayInterstitial(Activity activity, final MyCallback callback) {
        final InterstitialAd interstitialAd = new InterstitialAd(activity, activity.getString(R.string.fb_placement_id));
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                callback.callbackCall();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                callback.callbackCall();
            }
        });
        // The listener is set before this call because loadAd reports back only through it; with
        // no listener the results would have nowhere to go.
        interstitialAd.loadAd();
    }
}
