/*
 * Tests Plugin, the billing bridge, against PlayBillingService, whose owned map and purchaseFlow
 * decide what the store holds and how it answers. Before each test, Plugin's static billing client
 * and purchase callback are cleared along with the store state, an activity is launched and a
 * fresh RSA key pair is made. setup hands the public half of that pair to Plugin, so purchases
 * signed with its private half verify. Results from both callbacks land as strings in one list in
 * call order, which is why the tests read them by index.
 */
package dml.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;

import dml.firebase.MessagingUnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final List<String> results = new ArrayList<>();
    private KeyPair key;

    @Before
    public void start() throws Exception {
        // Plugin's static fields outlive each test, so both are cleared to make the next setup the
        // first one.
        ReflectionHelpers.setStaticField(Plugin.class, "billingClient", null);
        ReflectionHelpers.setStaticField(Plugin.class, "purchaseCallback", null);
        PlayBillingService.owned.clear();
        PlayBillingService.purchaseFlow = null;
        Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
        key = SecurityTest.keyPair();
    }

    /**
     * The setup callback records its code and data. The purchase callback also records the
     * message, so a null message shows up as "null".
     */
    private void setup() {
        Plugin.setup(SecurityTest.publicKey(key),
                (code, message, data) -> results.add("setup " + code + " " + data),
                (code, message, data) -> results.add("purchase " + code + " " + message + " " + data));
    }

    /** A purchase as the store signs it, here with a key pair of the test's own. */
    private static Purchase signed(KeyPair pair, String productId, String token) throws Exception {
        // Builds store-shaped JSON with orderId, productId, token, state 0 and not acknowledged,
        // then signs that exact text with SHA1withRSA through SecurityTest.sign.
        String json = new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                .put("purchaseToken", token).put("purchaseState", 0).put("acknowledged", false).toString();
        return new Purchase(json, SecurityTest.sign(pair, json));
    }

    /**
     * requestOwnPurchase is expected to answer before it returns, so the array is read straight
     * after the call; if no answer comes, this returns null.
     */
    private String[] owned() {
        String[][] products = new String[1][];
        Plugin.requestOwnPurchase(ids -> products[0] = ids);
        return products[0];
    }

    @Test
    public void setupAnswersOwnedPurchasesAndRequestOwnPurchaseListsThem() throws Exception {
        // Before setup, with no billing client, the owned list is expected to be empty rather than
        // null.
        assertArrayEquals(new String[0], owned());
        PlayBillingService.owned.put("t1", signed(key, "no_ads", "t1"));
        setup();
        // After "setup 0 " comes the JSON array. Its first purchase is mapped to ProductId,
        // TransactionId (the orderId), Token and Acknowledged.
        JSONObject purchase = new JSONArray(results.get(0).substring("setup 0 ".length())).getJSONObject(0);
        assertEquals("no_ads", purchase.getString("ProductId"));
        assertEquals("GPA.t1", purchase.getString("TransactionId"));
        assertEquals("t1", purchase.getString("Token"));
        assertFalse(purchase.getBoolean("Acknowledged"));
        assertArrayEquals(new String[]{"no_ads"}, owned());
    }

    @Test
    public void productQueryReturnsCatalogueProductsAndFailsBeforeSetup() throws Exception {
        // No purchase callback is registered yet, so this purchase is expected to report nothing.
        // That leaves the failed product query at index 0, setup at index 1 and the second query
        // at index 2.
        Plugin.purchase("coins_100", "");
        Plugin.requestProductData(new String[]{"coins_100"}, (code, message, data) -> results.add(code + " " + message + " " + data));
        setup();
        Plugin.requestProductData(new String[]{"coins_1200", "unknown"}, (code, message, data) -> results.add(code + " " + data));
        assertEquals("1 Billing client is not setup yet. null", results.get(0));
        // substring(2) skips the code 0 and its space.
        JSONArray products = new JSONArray(results.get(2).substring(2));
        // Only coins_1200 comes back; the unknown id is dropped rather than reported.
        assertEquals(1, products.length());
        JSONObject product = products.getJSONObject(0);
        assertEquals("coins_1200", product.getString("ProductId"));
        assertEquals("1200 Coins", product.getString("Title"));
        assertEquals("$9.99", product.getString("Price"));
        // getLong truncates, so a stored value of either 9.99 or 9 reads as 9 here.
        assertEquals(9, product.getLong("PriceAmount"));
        assertEquals("USD", product.getString("CurrencyCode"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        setup();
        Plugin.purchase("coins_100", "");
        // With no purchaseFlow set, the store is expected to answer as cancelled. The result is
        // code 2 with a null message and an empty purchase string, and nothing becomes owned.
        assertEquals("purchase 2 null ", results.get(1));
        assertArrayEquals(new String[0], owned());
    }

    @Test
    public void signedPurchaseSucceedsAndOneSignedWithAnotherKeyFailsVerification() throws Exception {
        setup();
        KeyPair other = SecurityTest.keyPair();
        // The flow signs no_ads with the key pair that setup was given and every other product
        // with a second pair, so only no_ads verifies.
        PlayBillingService.purchaseFlow = product -> {
            try {
                return signed(product.getProductId().equals("no_ads") ? key : other, product.getProductId(), "t-" + product.getProductId());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        Plugin.purchase("no_ads", "player-7");
        Plugin.purchase("coins_100", "");
        // Index 0 is setup. The verified purchase comes back as code 0 with its JSON, and the
        // other comes back as code 1 with an empty purchase.
        assertTrue(results.get(1), results.get(1).startsWith("purchase 0 null {\"ProductId\":\"no_ads\""));
        assertEquals("purchase 1 Purchase is not verify ", results.get(2));
    }

    @Test
    public void consumeRemovesAndAcknowledgeMarksTheOwnedPurchase() throws Exception {
        PlayBillingService.owned.put("t1", signed(key, "coins_100", "t1"));
        PlayBillingService.owned.put("t2", signed(key, "no_ads", "t2"));
        setup();
        // Consuming removes the product from the owned list; acknowledging keeps the product and
        // sets its flag in the store.
        Plugin.consume("coins_100");
        Plugin.acknowledge("no_ads");
        assertArrayEquals(new String[]{"no_ads"}, owned());
        assertTrue(PlayBillingService.owned.get("t2").isAcknowledged());
    }

    @Test
    public void disconnectReconnectsThroughRetryRunner() {
        setup();
        // Reaches the BillingClient inside Plugin's static wrapper by reflection, then takes its
        // shadow to force a disconnect.
        Object client = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Plugin.class, "billingClient"), "billingClient");
        PlayBillingService service = Shadow.extract(client);
        service.disconnect();
        // The disconnect reports nothing by itself. After one second of looper time, the reconnect
        // scheduled through RetryRunner runs setup again, and the setup callback fires a second
        // time with an empty owned list.
        assertEquals(1, results.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("setup 0 []", "setup 0 []"), results);
    }
}
