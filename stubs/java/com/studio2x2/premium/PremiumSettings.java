// Stand-in for the billing library's settings: the product ids, also used as preference keys.
package com.studio2x2.premium;

public final class PremiumSettings {
    public static final String SKU_ENABLE_CACHE = "com.alpha.legkogotovit.enable.cache";
    public static final String SKU_FULL_PREMIUM = "com.alpha.legkogotovit.full.premium";
    public static final String SKU_REMOVE_AD = "com.alpha.legkogotovit.remove.ad";

    private PremiumSettings() {
    }
}
