/*
 * Implemented by Unity: receives the product ids of the owned purchases.
 */
package dml.iap;

public interface PluginRequestOwnPurchaseCallback {
    void onRequestOwnPurchase(String[] productIds);
}
