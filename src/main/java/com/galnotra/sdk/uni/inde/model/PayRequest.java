/*
 * Carries the details of one payment request: order, price, exchange rate, item fields, server
 * fields and whether the item is consumable. fromJSON reads snake_case keys and sets only those
 * present; toJSON writes the same keys, skipping null strings. The server id and name are not
 * among the JSON keys and travel only through the builder and copyToBuilder. Instances come only
 * from Builder, which fills one request in place.
 */
package com.galnotra.sdk.uni.inde.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付请求参数
 */
public class PayRequest {
    private String coinIconPath;
    private double exchangeRate;
    /**
     * Public, so this field can also be changed directly after build, unlike the others.
     */
    public String extension;
    private String internalItemId;
    private String itemDesc;
    private String itemId;
    private long itemIdSerial;
    private String itemName;
    private String orderId;
    private int price;
    private String serverId;
    private String servername;
    private String unit;

    /**
     * Defaults to true; fromJSON keeps true unless "is_consumable" is present.
     */
    private boolean isConsumable = true;

    public static PayRequest fromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            PayRequest.Builder builder = new PayRequest.Builder();

            // Keys are checked with has first, so absent keys keep the defaults: null strings, 0
            // for numbers and true for isConsumable.
            if (jsonObject.has("order_id")) {
                builder.setOrderId(jsonObject.optString("order_id"));
            }
            if (jsonObject.has("price")) {
                // optInt coerces numeric strings such as "600" to 600 and gives 0 for values that
                // are not numbers.
                builder.setPrice(jsonObject.optInt("price"));
            }
            if (jsonObject.has("exchange_rate")) {
                builder.setExchangeRate(jsonObject.optDouble("exchange_rate"));
            }
            if (jsonObject.has("unit")) {
                builder.setUnit(jsonObject.optString("unit"));
            }
            if (jsonObject.has("item_id")) {
                builder.setItemId(jsonObject.optString("item_id"));
            }
            if (jsonObject.has("item_id_serial")) {
                builder.setItemIdSerial(jsonObject.optLong("item_id_serial"));
            }
            if (jsonObject.has("item_name")) {
                builder.setItemName(jsonObject.optString("item_name"));
            }
            if (jsonObject.has("item_desc")) {
                builder.setItemDesc(jsonObject.optString("item_desc"));
            }
            if (jsonObject.has("coin_icon_path")) {
                builder.setCoinIconPath(jsonObject.optString("coin_icon_path"));
            }
            if (jsonObject.has("extension")) {
                builder.setExtension(jsonObject.optString("extension"));
            }
            if (jsonObject.has("internal_item_id")) {
                builder.setInternalItemId(jsonObject.optString("internal_item_id"));
            }

            if (jsonObject.has("is_consumable")) {
                builder.setConsumable(jsonObject.optBoolean("is_consumable"));
            }

            return builder.build();
        }
        return null;
    }

    /**
     * Malformed JSON prints a stack trace and returns null, the same result as passing a null
     * JSONObject.
     */
    public static PayRequest fromJSON(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            return fromJSON(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private PayRequest() {

    }


    /**
     * Copies every field, server fields included, into a new builder, so
     * req.copyToBuilder().setPrice(600).build() yields a second request that differs only in price
     * while req is unchanged.
     */
    public Builder copyToBuilder() {
        PayRequest.Builder builder = new PayRequest.Builder();

        builder.setOrderId(orderId)
                .setPrice(price)
                .setExchangeRate(exchangeRate)
                .setUnit(unit)
                .setItemId(itemId)
                .setItemIdSerial(itemIdSerial)
                .setItemName(itemName)
                .setItemDesc(itemDesc)
                .setCoinIconPath(coinIconPath)
                .setExtension(extension)
                .setInternalItemId(internalItemId)
                .setServerName(servername)
                .setServerId(serverId)
                .setConsumable(isConsumable)
        ;

        return builder;
    }

    public String getCoinIconPath() {
        return coinIconPath;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public String getExtension() {
        return extension;
    }

    public String getInternalItemId() {
        return internalItemId;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public String getItemId() {
        return itemId;
    }

    public long getItemIdSerial() {
        return itemIdSerial;
    }

    public String getItemName() {
        return itemName;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPrice() {
        return price;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServername() {
        return servername;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isConsumable() {
        return isConsumable;
    }

    /**
     * Price, exchange rate, serial and consumable flag are always written, even when zero. If
     * exchangeRate is NaN or infinite, put throws, the stack trace is printed and the object keeps
     * only the keys written before it, here order_id and price.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (orderId != null) {
                json.put("order_id", orderId);
            }

            json.put("price", price);
            json.put("exchange_rate", exchangeRate);

            if (unit != null) {
                json.put("unit", unit);
            }

            if (itemId != null) {
                json.put("item_id", itemId);
            }

            json.put("item_id_serial", itemIdSerial);

            if (itemName != null) {
                json.put("item_name", itemName);
            }

            if (itemDesc != null) {
                json.put("item_desc", itemDesc);
            }

            if (coinIconPath != null) {
                json.put("coin_icon_path", coinIconPath);
            }

            if (extension != null) {
                json.put("extension", extension);
            }

            if (internalItemId != null) {
                json.put("internal_item_id", internalItemId);
            }

            json.put("is_consumable", isConsumable);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * All setters write into one request, and build returns it without copying, so reusing a
     * builder after build modifies the request already handed out.
     */
    public static final class Builder {
        private PayRequest request;

        public Builder setCoinIconPath(String coinIconPath) {
            request.coinIconPath = coinIconPath;
            return this;
        }

        public PayRequest build() {
            return request;
        }

        public Builder() {
            request = new PayRequest();
        }

        public Builder setConsumable(boolean consumable) {
            request.isConsumable = consumable;
            return this;
        }

        public Builder setExchangeRate(double exchangeRate) {
            request.exchangeRate = exchangeRate;
            return this;
        }

        public Builder setExtension(String extension) {
            request.extension = extension;
            return this;
        }

        public Builder setInternalItemId(String internalItemId) {
            request.internalItemId = internalItemId;
            return this;
        }

        public Builder setItemDesc(String itemDesc) {
            request.itemDesc = itemDesc;
            return this;
        }

        public Builder setItemId(String itemId) {
            request.itemId = itemId;
            return this;
        }

        public Builder setItemIdSerial(long itemIdSerial) {
            request.itemIdSerial = itemIdSerial;
            return this;
        }

        public Builder setItemName(String itemName) {
            request.itemName = itemName;
            return this;
        }

        public Builder setOrderId(String orderId) {
            request.orderId = orderId;
            return this;
        }

        public Builder setPrice(int price) {
            request.price = price;
            return this;
        }

        public Builder setServerId(String serverId) {
            request.serverId = serverId;
            return this;
        }

        public Builder setServerName(String servername) {
            request.servername = servername;
            return this;
        }

        public Builder setUnit(String unit) {
            request.unit = unit;
            return this;
        }
    }
}
