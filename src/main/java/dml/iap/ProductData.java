/*
 * Holds the fields of one product detail record that the billing bridge serialises for Unity.
 * Price fields are read only from the one-time purchase offer, with fallback values when that
 * offer is absent.
 */
package dml.iap;

import com.android.billingclient.api.ProductDetails;

public class ProductData {
    public ProductData(ProductDetails productDetails) {
        productId = productDetails.getProductId();
        title = productDetails.getTitle();
        description = productDetails.getDescription();
        // Products without a one-time offer get "unknown" as the price, 0 as the amount and an
        // empty currency code.
        price = productDetails.getOneTimePurchaseOfferDetails() != null? productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice() :"unknown";
        // Integer division keeps whole currency units only. For example, 1,990,000 micros becomes
        // 1, and the fraction is dropped.
        priceAmount = productDetails.getOneTimePurchaseOfferDetails() != null? productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000 : 0;
        currencyCode = productDetails.getOneTimePurchaseOfferDetails() != null? productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode() : "";
    }
    public String productId;
    public String title;
    public String description;
    public String price;
    public long priceAmount;
    public String currencyCode;
}
