// Stand-in for the Facebook ad SDK (an ad service, not rebuilt here): an ad, as its listener sees it.
package com.facebook.ads;

public interface Ad {
}
