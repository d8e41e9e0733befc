/*
 * Helpers that a save or share calls before it starts: a connectivity test, a check that every
 * permission in a list is granted, a modal alert for being offline, and an interstitial whose
 * callback tells the caller when to go on. The network and permission checks are plain queries
 * that return booleans, so the caller decides whether to alert, request permissions or continue.
 * The interstitial step only relays JvFbAd's callback, so the caller's work waits until the ad is
 * closed or has failed.
 */
package com.sybetro.videostatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;

/**
 * The checks before a save or share, network and permissions, the no-internet alert, and the
 * interstitial ad shown first.
 */
public class JvInterAd {
    private static final JvInterAd instance = new JvInterAd();

    public interface MyCallback {
        void callbackCall();
    }

    public static JvInterAd getInstance() {
        return instance;
    }

    /**
     * getActiveNetworkInfo gives null when there is no active network, which counts as offline,
     * and a network that exists but is not connected also gives false.
     */
    public boolean isInternetOn(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The OK button has a null listener, so it only closes the dialog; any action the caller was
     * about to take has to be stopped by the caller.
     */
    public void alert(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("No internet connection")
                .setMessage("Connect to the internet and try again.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Returns false at the first permission that is not granted, so the order of the array does
     * not change the result; an empty array gives true.
     */
    public boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the interstitial, through JvFbAd, and calls back once it is closed or none could be had.
     */
    public void displayInterstitial(Activity activity, final MyCallback callback) {
        // JvFbAd.MyCallback and JvInterAd.MyCallback are separate interfaces, so the caller's
        // callback is wrapped rather than passed through.
        JvFbAd.getInstance().displayInterstitial(activity, new JvFbAd.MyCallback() {
            @Override
            public void callbackCall() {
                callback.callbackCall();
            }
        });
    }
}
