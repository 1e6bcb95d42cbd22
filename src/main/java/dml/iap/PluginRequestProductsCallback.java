/*
 * Implemented by Unity: receives the products of Plugin.requestProductData as a JSON array, or an
 * error message and null.
 */
package dml.iap;

public interface PluginRequestProductsCallback {
    void onRequest(int resultCode, String errorMessage, String products);
}
