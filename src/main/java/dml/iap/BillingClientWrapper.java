/*
 * Wraps the Play Billing client for one-time (INAPP) products and turns its callbacks into the
 * result codes defined here. ConnectService should succeed before the query, purchase, consume and
 * acknowledge calls; it retries through RetryRunner after disconnects and transient codes.
 * Purchase looks up one product's details and opens the billing flow. The outcome arrives later in
 * onPurchasesUpdated, which checks each purchase's signature against base64PublicKey before
 * passing it to the PurchaseListener given at construction. Consume and Acknowledge first re-query
 * owned purchases to find the token for a product id.
 */
package dml.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingClientWrapper implements PurchasesUpdatedListener {
    /**
     * Both delays are handed to RetryRunner; MAX_RETRY_DELAY is 1000 * 60 * 3 = 180000, which is
     * 180 times RETRY_DELAY.
     */
    private final int RETRY_DELAY = 1000;
    private final int MAX_RETRY_DELAY = 1000 * 60 * 3;
    private final String TAG = "billing-client-wrapper";

    /**
     * Codes passed to this class's listeners; they are defined here, separately from
     * BillingResponseCode.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_PENDING = 5;

    private final BillingClient billingClient;
    private final RetryRunner retryRunner;

    public interface SetupListener{
        void onFinished(int code, String message);
    }

    public interface PurchaseListener{
        void onPurchasedUpdate(int code, String message, Purchase purchase);
    }

    public interface QueryProductListener{
        void onQueryResult(int code, String message, List<ProductData> products);
    }

    public interface QueryPurchaseListener{
        void onQueryResult(List<Purchase> purchases);
    }

    /**
     * Read only by verifyValidSignature, which checks every incoming purchase.
     */
    private String base64PublicKey;
    /**
     * Receives every purchase outcome, both from onPurchasesUpdated and from failures inside
     * Purchase.
     */
    private PurchaseListener purchaseListener;

    public BillingClientWrapper(Activity activity, String base64PublicKey, PurchaseListener purchaseListener){
        this.purchaseListener = purchaseListener;
        this.base64PublicKey = base64PublicKey;
        // Registering this object as the listener routes all purchase results to
        // onPurchasesUpdated. Enabling pending one-time purchases lets a purchase arrive in a
        // non-PURCHASED state, which handlePurchase reports as RESULT_PENDING.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        retryRunner = new RetryRunner(RETRY_DELAY, MAX_RETRY_DELAY);
    }

    public void ConnectService(SetupListener listener){
        // While a connection is in progress or already up, the call returns without notifying the
        // listener. This means repeated calls and retries never start a second connection.
        if(billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING
                || billingClient.isReady()){
            return;
        }
        // Each retry calls ConnectService again with the same listener, so the guard above applies
        // to every attempt.
        final RetryAction retryAction = () -> {
            Log.d(TAG, "retry connect service");
            ConnectService(listener);
        };
        billingClient.startConnection(new BillingClientStateListener(){

            @Override
            public void onBillingServiceDisconnected(){
                // A dropped connection is retried without telling the listener.
                retryRunner.run(retryAction);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult){
                Log.d(TAG, "onBillingSetupFinished result: " + billingResult.getResponseCode());
                int code = billingResult.getResponseCode();
                switch (code){
                    case BillingClient.BillingResponseCode.OK:
                        // A successful setup resets the attempt count kept by RetryRunner before
                        // reporting RESULT_OK.
                        retryRunner.resetAttempt();
                        listener.onFinished(RESULT_OK,null);
                        break;
                    default:
                        // Transient codes retry silently; any other code reports RESULT_ERROR with
                        // the debug message and stops.
                        if(isRetryResponseCode(code)){
                            retryRunner.run(retryAction);
                        }else{
                            listener.onFinished(RESULT_ERROR, billingResult.getDebugMessage());
                        }
                        break;
                }
            }
        });
    }

    public void QueryPurchase(QueryPurchaseListener listener){
        // Only INAPP purchases are queried, so subscriptions never appear in the result.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener(){
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases){
                Log.d(TAG, "onQueryPurchasesResponse result: " + billingResult.getResponseCode());
                // A failed query is only logged; the listener still receives the returned
                // purchases, copied into a new list.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    Log.w(TAG, "onQueryPurchaseResponse failed: " + billingResult.getDebugMessage());
                }

                List<Purchase> data = new ArrayList<>();
                for( Purchase purchase : purchases){
                    data.add(purchase);
                }
                listener.onQueryResult(data);
            }
        });
    }

    public void QueryProducts(String[] ids, QueryProductListener listener){
        // The feature check is synchronous. When PRODUCT_DETAILS is unsupported, the listener is
        // told at once with RESULT_ERROR, the message "Not support" and a null list.
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
            listener.onQueryResult(RESULT_ERROR, "Not support", null);
            return;
        }
        ProductDetailsResponseListener detailListener = new ProductDetailsResponseListener(){
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult){
                Log.d(TAG, "onProductDetailsResponse result: "+billingResult.getResponseCode());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    List<ProductData> products = new ArrayList<>();
                    // Each ProductDetails is wrapped in a ProductData. On success the message is
                    // null; on failure the product list is null.
                    for(ProductDetails details : productDetailsResult.getProductDetailsList()){
                        products.add(GetProductDataFromProductDetail(details));
                    }
                    listener.onQueryResult(RESULT_OK, null, products);
                }else{
                    listener.onQueryResult(RESULT_ERROR, billingResult.getDebugMessage(), null);
                }
            }
        };

        QueryProductDetails(ids, detailListener);
    }


    public void Purchase(final Activity activity, final String product_id, final String user){
        // Failures before the billing screen opens go to purchaseListener with a null purchase.
        // The purchase result itself arrives later in onPurchasesUpdated.
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
            purchaseListener.onPurchasedUpdate(RESULT_ERROR, "Not support", null);
            return;
        }
        ProductDetailsResponseListener detailListener = new ProductDetailsResponseListener(){
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult){
                Log.d(TAG, "onProductDetailsResponse: query product detail to purchase");
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    // Only one id was queried, so the first entry is the product to buy.
                    ProductDetails details = productDetailsResult.getProductDetailsList().get(0);
                    List<BillingFlowParams.ProductDetailsParams> product_list = new ArrayList<>();
                    BillingFlowParams.ProductDetailsParams product_params = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(details)
                            .build();
                    product_list.add(product_params);

                    BillingFlowParams.Builder params_builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(product_list);
                    // An empty user string means no account id is attached to the purchase.
                    if(!user.isEmpty()){
                        params_builder.setObfuscatedAccountId(user);
                    }
                    BillingFlowParams params = params_builder.build();

                    // launchBillingFlow only opens the purchase screen; a non-OK result here means
                    // the screen could not be shown.
                    BillingResult purchase_result = billingClient.launchBillingFlow(activity, params);
                    if(purchase_result.getResponseCode() != BillingClient.BillingResponseCode.OK){
                        purchaseListener.onPurchasedUpdate(RESULT_ERROR, purchase_result.getDebugMessage(), null);
                    }
                }else{
                    purchaseListener.onPurchasedUpdate(RESULT_ERROR, billingResult.getDebugMessage(), null);
                }
            }
        };

        QueryProductDetails(new String[]{product_id}, detailListener);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list){
        Log.d(TAG, "onPurchasesUpdated result: " + billingResult.getResponseCode());
        int code = billingResult.getResponseCode();
        // OK with a null list falls to the default branch and is reported as RESULT_ERROR. With a
        // list, each purchase gets its own callback.
        if(code == BillingClient.BillingResponseCode.OK && list != null){
            for(Purchase purchase : list){
                handlePurchase(purchase);
            }
        }else{
            switch (code){
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    purchaseListener.onPurchasedUpdate(RESULT_CANCEL, null, null);
                    break;
                default:
                    purchaseListener.onPurchasedUpdate(RESULT_ERROR, billingResult.getDebugMessage(), null);
                    break;
            }
        }
    }

    /**
     * Finds the product's current purchase to get its purchase token, then consumes it so the
     * product can be bought again. The result is only logged, and no listener is told.
     */
    public void Consume(final String product_id){
        QueryPurchase(new QueryPurchaseListener(){
            @Override
            public void onQueryResult(List<Purchase> purchases){
                Purchase purchase = null;
                // The break leaves only the inner loop, so if several purchases contain the id,
                // the last one in the list is used.
                for(Purchase p : purchases){
                    for(String id : p.getProducts()){
                        if(id.equals(product_id)){
                            purchase = p;
                            break;
                        }
                    }
                }

                // When no owned purchase matches the id, the method ends quietly with a log line.
                if(purchase == null){
                    Log.d(TAG, "Consume product ok but not found " + product_id);
                    return;
                }

                ConsumeParams params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.consumeAsync(params, new ConsumeResponseListener(){
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken){
                        Log.d(TAG, "onConsumeResponse result: " + billingResult.getResponseCode());
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                            Log.d(TAG, "onConsumeResponse failed: " + billingResult.getDebugMessage());
                        }else{
                            Log.d(TAG, "onConsumeResponse success: " + product_id);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same lookup as Consume but acknowledges the purchase, which keeps it owned; the
     * outcome is only logged.
     */
    public void Acknowledge(final String product_id){
        QueryPurchase(new QueryPurchaseListener(){
            @Override
            public void onQueryResult(List<Purchase> purchases){

                Purchase purchase = null;
                for(Purchase p : purchases){
                    for(String id : p.getProducts()){
                        if(id.equals(product_id)){
                            purchase = p;
                            break;
                        }
                    }
                }

                if(purchase == null){
                    Log.d(TAG, "Acknowledge product ok but not found " + product_id);
                    return;
                }

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener(){
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult){
                        Log.d(TAG, "onAcknowledgeResponse result: " + billingResult.getResponseCode());
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                            Log.d(TAG, "onAcknowledgeResponse failed: " + billingResult.getDebugMessage());
                        }else{
                            Log.d(TAG, "onAcknowledgeResponse success: " + product_id);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds one INAPP query entry per id. For example, {"a","b"} asks for two products in a
     * single asynchronous call, and the results go to responseListener.
     */
    private void QueryProductDetails(String[] product_ids, ProductDetailsResponseListener responseListener){
        List<QueryProductDetailsParams.Product> product_list = new ArrayList<>();
        for (String product_id : product_ids){
            product_list.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product_id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams query_param = QueryProductDetailsParams.newBuilder()
                .setProductList(product_list)
                .build();
        billingClient.queryProductDetailsAsync(query_param, responseListener);
    }

    private void handlePurchase(Purchase purchase){
        // A purchase whose signature fails is reported as RESULT_ERROR with a null purchase, so
        // the listener never receives that purchase object.
        if(!verifyPurchase(purchase)){
            purchaseListener.onPurchasedUpdate(RESULT_ERROR, "Purchase is not verify", null);
            return;
        }

        // PURCHASED maps to RESULT_OK; every other state maps to RESULT_PENDING.
        switch (purchase.getPurchaseState()){
            case Purchase.PurchaseState.PURCHASED:
                purchaseListener.onPurchasedUpdate(RESULT_OK,null, purchase);
                break;
            default:
                purchaseListener.onPurchasedUpdate(RESULT_PENDING,null, purchase);
                break;
        }
    }

    private boolean verifyPurchase(Purchase purchase){
        return verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Delegates to Security.verifyPurchase; an IOException from it counts as an invalid signature.
     */
    private boolean verifyValidSignature(String signedData, String signature){
        try {
            return Security.verifyPurchase(base64PublicKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    private ProductData GetProductDataFromProductDetail(ProductDetails productDetails){
        return new ProductData(productDetails);
    }

    /**
     * Decides which setup codes ConnectService retries instead of reporting. Any code not listed,
     * including OK, returns false.
     */
    private boolean isRetryResponseCode(int code){
        switch (code){
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            case BillingClient.BillingResponseCode.ERROR:
                return true;
        }
        return false;
    }
}
