package com.dorrodex.jabit.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product (title, formatted price, description), read from the billing
 * service's JSON.
 */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        title = o.optString("title");
        price = o.optString("price");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
