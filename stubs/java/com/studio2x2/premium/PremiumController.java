// Stand-in for the billing library's controller: nothing can be bought and nothing is owned.
// Only a test may register a purchase, through setPurchasedForTest.
package com.studio2x2.premium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.alpha.legkogotovit.core.BaseFuncExtended;

import java.util.HashMap;
import java.util.Map;

public class PremiumController {
    private static final String[] SKUS = {
            PremiumSettings.SKU_ENABLE_CACHE, PremiumSettings.SKU_FULL_PREMIUM, PremiumSettings.SKU_REMOVE_AD};
    private static final Map<String, Purchase> testPurchases = new HashMap<String, Purchase>();

    private final Context context;

    public PremiumController(Context context, BaseFuncExtended bf) {
        this.context = context;
    }

    /** For tests only: owns the purchase for sku, or no purchase when purchase is null. */
    public static void setPurchasedForTest(String sku, Purchase purchase) {
        synchronized (testPurchases) {
            if (purchase == null) {
                testPurchases.remove(sku);
            } else {
                testPurchases.put(sku, purchase);
            }
        }
    }

    /** The owned purchase for sku, or null; outside tests always null. */
    public Purchase getPurchase(String sku) {
        synchronized (testPurchases) {
            return testPurchases.get(sku);
        }
    }

    /** No purchase flow exists: the attempt fails with a message and changes nothing. */
    public void buy(String sku) {
        Toast.makeText(context, "Покупки недоступны", Toast.LENGTH_LONG).show();
    }

    /** No purchase flow was started, so no result belongs to it. */
    public boolean handlResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Re-checks the owned purchases: the flag and "_valid" preferences remain only for owned ones. */
    public void onBillingInitialized() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String sku : SKUS) {
            if (getPurchase(sku) != null) {
                editor.putBoolean(sku, true).putLong(sku + "_valid", System.currentTimeMillis());
            } else {
                editor.remove(sku).remove(sku + "_valid");
            }
        }
        editor.apply();
    }

    public void onDestroy() {
    }
}
