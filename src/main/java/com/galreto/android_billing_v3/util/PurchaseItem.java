/*
 * Holds one purchase's order id, raw JSON, SKU and token as strings, each written through its own
 * setter.
 */
package com.galreto.android_billing_v3.util;

public class PurchaseItem {
	private String mOrderId;
    /**
     * The JSON text is stored as given and is not parsed here.
     */
    private String mOriginalJson;
    private String mSku;
    private String mToken; 
    
    public void setOrderId(String orderId) {
    	mOrderId = orderId;
    }
    
    public void setOriginalJson(String originalJson) {
    	mOriginalJson = originalJson;
    }
    
    public void setSku(String sku) {
    	mSku = sku;
    }
    
    public void setToken(String token) {
    	mToken = token;
    }
}
