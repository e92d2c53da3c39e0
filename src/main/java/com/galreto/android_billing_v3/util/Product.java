/*
 * Holds a store product's title, description, price and SKU as plain strings, each written through
 * its own setter.
 */
package com.galreto.android_billing_v3.util;

public class Product {
	private String mTitle;
    private String mDescription;
    /**
     * The price is kept as a string, so any currency formatting passed in is stored unchanged.
     */
    private String mPrice;
    private String mSku;
    
    public void SetTitle(String title)
    {
    	mTitle = title;
    }
    public void SetDescription(String description)
    {
    	mDescription = description;
    }
    
    public void SetPrice(String price)
    {
    	mPrice = price;
    }
    
    public void SetSku(String sku)
    {
    	mSku = sku;
    }    
}
