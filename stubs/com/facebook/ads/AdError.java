// Stand-in for the Facebook ad SDK (an ad service, not rebuilt here): why no ad was had.
package com.facebook.ads;

/**
 * This stub carries no code or message, unlike the SDK's AdError.
 */
public class AdError {
    public static final AdError NO_FILL = new AdError();
}
