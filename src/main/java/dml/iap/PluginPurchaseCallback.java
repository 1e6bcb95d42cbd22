/*
 * Implemented by Unity: receives every purchase outcome with the purchase as JSON, or an empty
 * string or null when there is no purchase.
 */
package dml.iap;

public interface PluginPurchaseCallback {
    void onPurchase(int resultCode, String errorMessage, String purchase);
}
