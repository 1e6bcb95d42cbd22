/*
 * Stand-in for the Play Store's billing service, which can't run here: Robolectric shadows of the
 * billing library's client and its builder, so the real library's API answers from this file
 * instead of the service. Products come from billing-catalogue.json; nothing is owned until a
 * purchase is delivered; a purchase flow answers unpaid (the user cancels) unless purchaseFlow is
 * set, which only tests do. Consume and acknowledge act on the owned purchase by its token.
 */
package standin;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ConnectionState;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class PlayBillingService {
    /** Answers a purchase flow for a product with the purchase made, or null when the user cancels. */
    public interface PurchaseFlow {
        Purchase buy(ProductDetails product);
    }

    public static PurchaseFlow purchaseFlow;
    /** The store account's owned purchases by purchase token. */
    public static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private PurchasesUpdatedListener purchasesListener;
    private BillingClientStateListener stateListener;
    private int state = ConnectionState.DISCONNECTED;

    @Implementation
    protected void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        state = ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    /** The service dropping the connection, as when the Play Store updates itself. */
    public void disconnect() {
        state = ConnectionState.DISCONNECTED;
        stateListener.onBillingServiceDisconnected();
    }

    @Implementation
    protected int getConnectionState() {
        return state;
    }

    @Implementation
    protected boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    @Implementation
    protected BillingResult isFeatureSupported(String feature) {
        return result(BillingClient.FeatureType.PRODUCT_DETAILS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        Map<String, ProductDetails> catalogue = catalogue();
        List<ProductDetails> found = new ArrayList<>();
        // zza() is the 8.0.0 library's accessor of the requested products and of each one's id.
        for (Object product : params.zza()) {
            ProductDetails details = catalogue.get(((QueryProductDetailsParams.Product) product).zza());
            if (details != null) found.add(details);
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                QueryProductDetailsResult.create(found, new ArrayList<>()));
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(owned.values()));
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = ((BillingFlowParams.ProductDetailsParams) params.zzk().get(0)).zza();
        Purchase purchase = purchaseFlow == null ? null : purchaseFlow.buy(product);
        if (purchase == null) {
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Unpaid: the user cancelled."), null);
        } else {
            owned.put(purchase.getPurchaseToken(), purchase);
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), List.of(purchase));
        }
        return result(BillingResponseCode.OK, "");
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = owned.remove(params.getPurchaseToken()) != null;
        listener.onConsumeResponse(result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""),
                params.getPurchaseToken());
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = owned.get(params.getPurchaseToken());
        if (purchase == null) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned."));
            return;
        }
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
            owned.put(params.getPurchaseToken(), new Purchase(json.toString(), purchase.getSignature()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
    }

    @Implementation
    protected void endConnection() {
        state = ConnectionState.CLOSED;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** The catalogue's products as the library's product details, by product id. */
    private static Map<String, ProductDetails> catalogue() {
        Map<String, ProductDetails> products = new LinkedHashMap<>();
        try (InputStream in = PlayBillingService.class.getResourceAsStream("billing-catalogue.json")) {
            JSONArray items = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject offer = new JSONObject()
                        .put("formattedPrice", item.getString("price"))
                        .put("priceAmountMicros", item.getLong("priceMicros"))
                        .put("priceCurrencyCode", item.getString("currency"));
                String json = new JSONObject()
                        .put("productId", item.getString("id"))
                        .put("type", BillingClient.ProductType.INAPP)
                        .put("title", item.getString("title"))
                        .put("name", item.getString("title"))
                        .put("description", item.getString("description"))
                        .put("oneTimePurchaseOfferDetails", offer)
                        .toString();
                products.put(item.getString("id"), ReflectionHelpers.callConstructor(ProductDetails.class,
                        ClassParameter.from(String.class, json)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable billing catalogue", e);
        }
        return products;
    }

    /** The builder hands its purchases listener to the client it builds. */
    @Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
    public static class ClientBuilder {
        @RealObject
        private BillingClient.Builder builder;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return builder;
        }

        @Implementation
        protected BillingClient build() {
            BillingClient client = (BillingClient) ReflectionHelpers.callConstructor(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.android.billingclient.api.BillingClientImpl"),
                    ClassParameter.from(String.class, "8.0.0"));
            ((PlayBillingService) Shadow.extract(client)).purchasesListener = listener;
            return client;
        }
    }
}
