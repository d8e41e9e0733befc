// Stand-in for the Facebook ad SDK (an ad service, not rebuilt here): the banner, with its one called member.
package com.facebook.ads;

public class AdView {
    /**
     * Empty in this stub; the SDK's destroy releases the banner.
     */
    public void destroy() {
    }
}
