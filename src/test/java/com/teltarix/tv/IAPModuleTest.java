/*
 * Tests IAPModule under Robolectric, where the billing client finds no store. Every event the
 * module emits to JavaScript is recorded in a map keyed by event name, with later payloads
 * overwriting earlier ones. Each test starts a module call or simulates a store broadcast, then
 * idles the main looper so the posted callbacks run before the assertions. Purchase results are
 * simulated by sending the broadcast the billing client listens for.
 */
package com.teltarix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The billing client here finds no Play Store, so it reports the store unavailable. */
@RunWith(RobolectricTestRunner.class)
public class IAPModuleTest {
    /**
     * Keyed by event name, so a repeated event keeps only its latest payload. Map.equals compares
     * contents, not order, so comparing against Map.of works.
     */
    private final Map<String, HashMap<String, Object>> events = new LinkedHashMap<>();
    private Context context;
    private IAPModule module;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        // The first argument is taken as the event name and the second as the payload map,
        // converted to a HashMap for equality checks.
        reactContext.setJavaScript((jsModule, method, args) ->
            events.put((String) args[0], ((ReadableMap) args[1]).toHashMap()));
        module = new IAPModule(reactContext);
    }

    /**
     * Builds a map from alternating keys and values: payload("requestStatus", "FAILED") gives
     * {requestStatus=FAILED}. An odd number of arguments throws at the last i + 1.
     */
    private static HashMap<String, Object> payload(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void productDataFailsWithoutTheStore() {
        module.getProductData(JavaOnlyArray.of("monthly", "yearly"));
        // Runs the callbacks posted to the main looper; without this the event map would still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event, with no fields other than the status.
        assertEquals(Map.of("onProductDataResponse", payload("requestStatus", "FAILED")), events);
    }

    @Test
    public void queryPurchasesFailsAndPassesIsOnResumeThrough() {
        module.queryPurchases(true);
        shadowOf(Looper.getMainLooper()).idle();

        // isOnResume is echoed back unchanged, and the failed query reports an empty JSON object.
        assertEquals(Map.of("onQueryPurchasesResponse",
            payload("requestStatus", "FAILED", "isOnResume", true, "jsons", "{}")), events);
    }

    @Test
    public void purchasingUpdatesSendNothingWhenTheQueryFails() {
        module.getPurchasingUpdates(false);
        shadowOf(Looper.getMainLooper()).idle();

        // A failed query emits no event at all, not even a failure.
        assertTrue(events.isEmpty());
    }

    /** What the Play Store's purchase screen hands back to the billing client (its ProxyBillingActivity's broadcast). */
    private void storeAnswers(int responseCode, String... purchases) {
        // nCopies gives one "signature" per purchase, so both lists have the same length; with no
        // purchases both are empty.
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED")
            .putExtra("RESPONSE_CODE", responseCode)
            .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchases)))
            .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(purchases.length, "signature"))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For example, purchase("yearly") gives orderId "order-yearly", productId "yearly",
     * purchaseToken "token-yearly", purchaseState 0 and acknowledged false.
     */
    private static String purchase(String sku) {
        return "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku
            + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":false}";
    }

    @Test
    public void purchaseErrorsMapToTheirStatus() {
        // Each answer overwrites the previous onPurchaseResponse, so every mapping is asserted
        // right after its broadcast: ITEM_ALREADY_OWNED, ERROR and USER_CANCELED map to three
        // different statuses.
        storeAnswers(BillingResponseCode.ITEM_ALREADY_OWNED);
        assertEquals(payload("requestStatus", "ALREADY_PURCHASED"), events.get("onPurchaseResponse"));
        storeAnswers(BillingResponseCode.ERROR);
        assertEquals(payload("requestStatus", "PAYMENT_DECLINED"), events.get("onPurchaseResponse"));
        storeAnswers(BillingResponseCode.USER_CANCELED);
        assertEquals(payload("requestStatus", "FAILED"), events.get("onPurchaseResponse"));
    }

    @Test
    public void thePurchaseOfTheSkuAskedForIsReportedAndAcknowledged() {
        // The SKU was never loaded, so no billing flow starts; the SKU asked for is kept all the same.
        assertThrows(NoSuchElementException.class, () -> module.performPurchase("yearly"));

        // Two purchases arrive, and only the one for the SKU asked for should be reported.
        storeAnswers(BillingResponseCode.OK, purchase("monthly"), purchase("yearly"));

        HashMap<String, Object> response = events.get("onPurchaseResponse");
        assertEquals("SUCCESSFUL", response.get("requestStatus"));
        // jsons is a string, so it is parsed and compared as JSON, which makes key order and
        // spacing irrelevant.
        JsonObject reported = JsonParser.parseString((String) response.get("jsons")).getAsJsonObject();
        assertEquals(JsonParser.parseString(purchase("yearly")), reported.get("purchase"));
        // The acknowledgement of the reported purchase comes as a separate event with its own
        // status.
        assertEquals(payload("requestStatus", "SUCCESSFUL"), events.get("onPurchaseAcknowledgedResponse"));
    }
}
