/*
 * Bridges Unity calls to the Play Billing wrapper and sends each result back to Unity as
 * callbacks, mostly as JSON strings. `setup` must run first: it stores the setup and purchase
 * callbacks, creates the wrapper once and connects it. A successful connection chains into a
 * purchase query, so the setup callback receives the owned purchases. Purchase results come back
 * later through the shared `purchaseListener` rather than from `purchase` itself. Every other
 * entry point checks the shared static `billingClient` and reports an error or logs when setup has
 * not run.
 */
package dml.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plugin {
    final static String TAG = "IAP";
    /**
     * Replaced on every `setup` call and read by both setup listeners, so the most recent caller
     * receives connection results.
     */
    private static PluginSetupCallback setupCallback;
    private static PluginPurchaseCallback purchaseCallback;
    /**
     * A non-null `errorMessage` counts as failure whatever `resultCode` says, and Unity then gets
     * code 1 with no data. On success the setup callback is deferred until the purchase query
     * answers.
     */
    public static BillingClientWrapper.SetupListener setupListener = new BillingClientWrapper.SetupListener() {
        @Override
        public void onFinished(int resultCode, String errorMessage) {
            Log.d(TAG, "send setup callback result "+resultCode);
            if (errorMessage != null) {
                setupCallback.onSetup(1, errorMessage, null);
            } else {
                billingClient.QueryPurchase(queryPurchaseListener);
            }
        }
    };
    public static BillingClientWrapper.QueryPurchaseListener queryPurchaseListener = new BillingClientWrapper.QueryPurchaseListener() {
        @Override
        public void onQueryResult(List<Purchase> purchases) {
            JSONArray arr = new JSONArray();
            for (Purchase purchase : purchases) {
                arr.put(purchaseToJsonObject(purchase));
            }
            // Only the success path is moved to the main thread. `arr` is captured by the
            // runnable, so serialisation finishes before the hand-off.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    setupCallback.onSetup(0, null, arr.toString());
                }
            });
        }
    };
    /**
     * The wrapper is built once with this listener, so every purchase flow reports here. A null
     * `purchase` makes `purchaseToJsonObject` fail, which `purchaseToJson` turns into an empty
     * string.
     */
    public static BillingClientWrapper.PurchaseListener purchaseListener = new BillingClientWrapper.PurchaseListener(){
        @Override
        public void onPurchasedUpdate(int resultCode, String errorMessage, Purchase purchase) {
            final String purchaseInfo = purchaseToJson(purchase);
            if (purchase != null) {
                Log.d(TAG, "send purchase update: "+purchaseInfo);
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    purchaseCallback.onPurchase(resultCode, errorMessage, purchaseInfo);
                }
            });
        }
    };
    /**
     * Created lazily by the first `setup`. Later `setup` calls reuse it, so the public key passed
     * to them is not used.
     */
    private static BillingClientWrapper billingClient;
    public static void setup(String base64EncodedPublicKey, PluginSetupCallback setupCallback, PluginPurchaseCallback purchaseCallback) {
        Activity activity = UnityPlayer.currentActivity;
        Plugin.setupCallback = setupCallback;
        Plugin.purchaseCallback = purchaseCallback;
        // Only the callbacks and the connection are refreshed on repeated setup.
        if (billingClient == null) {
            billingClient = new BillingClientWrapper(
                    activity,
                    base64EncodedPublicKey,
                    purchaseListener
            );
        }
        billingClient.ConnectService(setupListener);
    }
    public static void requestProductData(String[] productIds, PluginRequestProductsCallback callback) {
        // send a query to library and return the details
        Log.d(TAG, "requestProductData: "+java.util.Arrays.toString(productIds));
        // Without setup, the request still answers asynchronously on the main thread, with code 1.
        if (billingClient == null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onRequest(1, "Billing client is not setup yet.", null);
                }
            });
            return;
        }
        billingClient.QueryProducts(productIds, new BillingClientWrapper.QueryProductListener(){
            @Override
            public void onQueryResult(int resultCode, String errorMessage, List<ProductData> products) {
                Log.d(TAG, "get query product result: "+resultCode);
                // An error message takes precedence over any product list, and the wrapper's own
                // `resultCode` is passed through.
                if (errorMessage != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequest(resultCode, errorMessage, null);
                        }
                    });
                    return;
                }
                if (products == null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequest(1, "Query product failed get null.", null);
                        }
                    });
                    return;
                }
                JSONArray arr = new JSONArray();
                // Products whose serialisation fails are dropped rather than failing the whole
                // reply. For example, three products with one failure yield a two-element array.
                for (ProductData product : products) {
                    JSONObject obj = productToJsonObject(product);
                    if (obj == null){
                        continue;
                    }
                    arr.put(obj);
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRequest(resultCode, errorMessage, arr.toString());
                    }
                });
            }
        });
    }
    /**
     * Answers with product IDs only. An empty array means either no purchases or no setup, because
     * this method has no error channel.
     */
    public static void requestOwnPurchase(PluginRequestOwnPurchaseCallback callback) {
        List<String> products = new ArrayList<>();
        if (billingClient == null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onRequestOwnPurchase(products.toArray(new String[0]));
                }
            });
            return;
        }
        billingClient.QueryPurchase(new BillingClientWrapper.QueryPurchaseListener(){
            @Override
            public void onQueryResult(List<Purchase> purchases) {
                Log.d(TAG, "get query purchases result: "+purchases.size());
                for (Purchase p: purchases) {
                    // Only the first product of each purchase is reported.
                    products.add(p.getProducts().get(0));
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRequestOwnPurchase(products.toArray(new String[0]));
                    }
                });
            }
        });
    }
    /**
     * The outcome is not returned here. It arrives through `purchaseListener` and the callback
     * stored by `setup`.
     */
    public static void purchase(String productId, String user) {
        if (billingClient == null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Before any setup there is no purchase callback to answer.
                    if (purchaseCallback != null) {
                        purchaseCallback.onPurchase(1, "Billing client is not setup yet.", null);
                    }
                }
            });
            return;
        }
        Activity activity = UnityPlayer.currentActivity;
        billingClient.Purchase(
                activity,
                productId,
                user
        );
    }
    /**
     * Fire-and-forget: there is no callback, and the not-set-up case is only logged.
     */
    public static void consume(String productId) {
        if (billingClient == null) {
            Log.d(TAG, "consume failed: billing client is not setup.");
            return;
        }
        billingClient.Consume(productId);
    }
    public static void acknowledge(String productId) {
        if (billingClient == null) {
            Log.d(TAG, "acknowledge failed: billing client is not setup.");
            return;
        }
        billingClient.Acknowledge(productId);
    }
    /**
     * Depends on `UnityPlayer.currentActivity` being set. Every Unity-facing callback except the
     * setup error goes through here.
     */
    static void runOnMainThread(Runnable runnable) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(runnable);
    }
    static String purchaseToJson(Purchase p) {
        JSONObject j = Plugin.purchaseToJsonObject(p);
        if (j == null) {
            return "";
        }
        return j.toString();
    }
    /**
     * Any exception, such as a null purchase or an empty product list, yields null. A missing
     * order ID becomes an empty `TransactionId`.
     */
    static JSONObject purchaseToJsonObject(Purchase p) {
        try {
            JSONObject j = new JSONObject();
            String orderId = "";
            if (p.getOrderId() != null) {
                orderId = p.getOrderId();
            }
            j.put("ProductId", p.getProducts().get(0));
            j.put("TransactionId", orderId);
            j.put("Token", p.getPurchaseToken());
            j.put("Transaction", p.getOriginalJson());
            j.put("Signature", p.getSignature());
            j.put("Acknowledged", p.isAcknowledged());
            return j;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Copies the public fields as-is. A failure returns null, so the caller skips that product.
     */
    static JSONObject productToJsonObject(ProductData p) {
        try {
            JSONObject j = new JSONObject();
            j.put("ProductId", p.productId);
            j.put("Title", p.title);
            j.put("Description", p.description);
            j.put("Price", p.price);
            j.put("PriceAmount", p.priceAmount);
            j.put("CurrencyCode", p.currencyCode);
            return j;
        } catch (Exception e) {
            return null;
        }
    }
}
