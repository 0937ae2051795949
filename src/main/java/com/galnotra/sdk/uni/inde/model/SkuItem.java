/*
 * Describes one store product: title, description, formatted price, product id and a type code.
 * toJSON exports it with snake_case keys and leaves out null text fields.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuItem {
    /**
     * Type codes for itemType; setters and constructors accept any int without checking it against
     * these.
     */
    public static final int TYPE_INAPP = 0;
    public static final int TYPE_SUBSCRIPTION = 1;
    public static final int TYPE_UNKNOWN = -1;

    private String description;
    private String formatPrice;
    private int itemType;
    private String productId;
    private String title;

    /**
     * Leaves itemType at 0, which equals TYPE_INAPP rather than TYPE_UNKNOWN.
     */
    public SkuItem() {
    }

    public SkuItem(String title, String description, String formatPrice, String productId, int itemType) {
        this.title = title;
        this.description = description;
        this.formatPrice = formatPrice;
        this.productId = productId;
        this.itemType = itemType;
    }

    public String getDescription() {
        return description;
    }

    public String getFormatPrice() {
        return formatPrice;
    }

    public int getItemType() {
        return itemType;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFormatPrice(String formatPrice) {
        this.formatPrice = formatPrice;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            if (title != null) {
                json.put("title", title);
            }

            if (description != null) {
                json.put("description", description);
            }

            if (formatPrice != null) {
                json.put("format_price", formatPrice);
            }

            if (productId != null) {
                json.put("product_id", productId);
            }

            // Always written, so an item with no other fields still serializes as {"item_type":0}.
            json.put("item_type", itemType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
