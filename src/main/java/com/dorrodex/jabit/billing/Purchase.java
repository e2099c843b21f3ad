package com.dorrodex.jabit.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as reported by the billing service, read from its JSON data.
 */
public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean autoRenewing;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        autoRenewing = o.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * 0 is purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
