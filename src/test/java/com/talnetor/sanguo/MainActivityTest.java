/*
 * Drives MainActivity under Robolectric from the game's side. start() sets up an OpenGL ES 2.0
 * device and registers the keystore provider before building the activity, engine() reads the
 * activity's engine by reflection, and gameCalls() calls a registered interface and then drains
 * the main looper, so the billing store's posted callbacks have run before any assertion.
 * received() filters the engine's ordered outbox by interface name. The billing store lives in
 * static fields shared by every test, so emptyStore() resets it before each one.
 */
package com.talnetor.sanguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import keystore.AndroidKeyStoreStandIn;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected package name: purchases are stamped with the activity's package name, and pay
     * results must carry it back.
     */
    private static final String PACKAGE = "com.talnetor.sanguo";

    /**
     * Runs before every test because catalogue, purchases and pays are static and would otherwise
     * carry over from one test to the next; pays returns to false, so a purchase flow ends
     * cancelled unless a test sets it.
     */
    @Before
    public void emptyStore() {
        BillingClient.catalogue.clear();
        BillingClient.purchases.clear();
        BillingClient.pays = false;
    }

    /** Starts the app as Android does, on a device with OpenGL ES 2.0. */
    static ActivityController<MainActivity> start() {
        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low, so
        // 0x20000 is 2.0, exactly the value the engine's checkGlEsVersion accepts with >=.
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setDeviceConfigurationInfo(info);
        // The app's password encryption needs an "AndroidKeyStore" provider to create and look up
        // AES keys; Security.addProvider returns -1 without adding anything when a provider of
        // that name is already installed.
        Security.addProvider(new AndroidKeyStoreStandIn());
        // setup() runs create, start, postCreate, resume and visible, so the engine is initialized
        // and running when the controller is returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static EgretNativeAndroid engine(MainActivity activity) {
        // Reads the activity's private field by its name, so renaming nativeAndroid breaks every
        // test.
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    /** The game calls an interface, then the main looper runs what the store posted. */
    static EgretNativeAndroid gameCalls(EgretNativeAndroid engine, String name, String message) {
        engine.callFromGame(name, message);
        // The billing store posts its replies to the main looper, so without idle() the answers to
        // pay or setPrice would not yet be in the engine's outbox.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /**
     * Keeps the sending order; after two failed pays, received(engine, "payError") gives the first
     * error at index 0 and the second at index 1.
     */
    private static List<String> received(EgretNativeAndroid engine, String name) {
        List<String> messages = new ArrayList<>();
        for (Map.Entry<String, String> entry : engine.getMessagesToGame()) {
            if (entry.getKey().equals(name)) {
                messages.add(entry.getValue());
            }
        }
        return messages;
    }

    @Test
    public void launchInitializesTheEngineAndShowsItsView() {
        MainActivity activity = start().get();
        EgretNativeAndroid engine = engine(activity);

        assertEquals("http://local/index.html", ReflectionHelpers.getField(engine, "url"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(engine.getRootFrameLayout(), content.getChildAt(0));
    }

    @Test
    public void launchWithoutOpenGlEs2ShowsToastAndDoesNotInitialize() {
        // Built without start(), so the device configuration is left unset and the GL check fails.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // initialize() was never called, so no url was recorded.
        assertNull(ReflectionHelpers.getField(engine(activity), "url"));
    }

    @Test
    public void savedAccountIsSentBackToTheGame() throws Exception {
        MainActivity activity = start().get();
        EgretNativeAndroid engine = engine(activity);
        SharedPreferences saved = activity.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        // An account saved in plain text before passwords were encrypted is still sent back.
        saved.edit().putString("account", "bob").putString("password", "old").commit();
        gameCalls(engine, "getAccountInfo", "");
        // ",,," separates the account from the password in the game's message.
        gameCalls(engine, "setAccountInfo", "alice,,,secret");
        gameCalls(engine, "getAccountInfo", "");

        // Index 0 answers the first getAccountInfo, which reads the plain-text entry written
        // above; index 1 answers the second.
        JSONObject old = new JSONObject(received(engine, "getAccountInfo").get(0));
        assertEquals("old", old.getString("password"));
        JSONObject account = new JSONObject(received(engine, "getAccountInfo").get(1));
        assertEquals("alice", account.getString("account"));
        assertEquals("secret", account.getString("password"));
        // The password must not be stored as plain text under any key.
        assertFalse(saved.getAll().toString().contains("secret"));
    }

    @Test
    public void malformedOrEmptyAccountIsNotSaved() {
        EgretNativeAndroid engine = engine(start().get());
        // No ",,," separator, so nothing may be saved.
        gameCalls(engine, "setAccountInfo", "alice");
        // Empty account before the separator, which is also rejected.
        gameCalls(engine, "setAccountInfo", ",,,secret");
        gameCalls(engine, "getAccountInfo", "");

        // With nothing saved, getAccountInfo must send no message at all rather than an empty
        // account.
        assertTrue(received(engine, "getAccountInfo").isEmpty());
    }

    @Test
    public void engineEventsAreLogged() {
        EgretNativeAndroid engine = engine(start().get());
        // Each name is expected to be logged under the tag MainActivity as "Get <name>:
        // <message>".
        for (String event : new String[] {"@onState", "@onError", "@onJSError", "hideStatusBar"}) {
            gameCalls(engine, event, "m");
        }

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            logged.add(item.msg);
        }
        assertTrue(logged.containsAll(List.of("Get @onState: m", "Get @onError: m", "Get @onJSError: m",
                "Get hideStatusBar: m")));
    }

    @Test
    public void enginePausesResumesAndExitsWithTheActivity() {
        ActivityController<MainActivity> controller = start();
        EgretNativeAndroid engine = engine(controller.get());

        // Each lifecycle step must reach the engine, which records it in its state string.
        controller.pause();
        assertEquals("paused", ReflectionHelpers.getField(engine, "state"));
        controller.resume();
        assertEquals("running", ReflectionHelpers.getField(engine, "state"));
        // Back key goes through onKeyDown to the engine's exitGame.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("exited", ReflectionHelpers.getField(engine, "state"));
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() throws Exception {
        BillingClient.catalogue.add(new SkuDetails(BillingClient.SkuType.INAPP, "gem", "$0.99"));
        // With pays set, the flow completes with a new, unacknowledged purchase under a random
        // token.
        BillingClient.pays = true;
        // The message is order id, product id and user id, separated by commas.
        EgretNativeAndroid engine = gameCalls(engine(start().get()), "pay", "order1,gem,user1");

        // hideLoading must be the very first message, sent before the purchase result.
        assertEquals("hideLoading", engine.getMessagesToGame().get(0).getKey());
        JSONObject paid = new JSONObject(received(engine, "paySuccess").get(0));
        assertTrue(!paid.getString("token").isEmpty());
        assertEquals("gem", paid.getString("productId"));
        assertEquals(PACKAGE, paid.getString("packgeName"));
        assertEquals("order1", paid.getString("orderUid"));
        // The store removes a purchase only when it is consumed, so an empty list proves
        // consumption.
        assertTrue(BillingClient.purchases.isEmpty());
    }

    @Test
    public void unpaidOrUnknownPurchaseIsAnError() throws Exception {
        BillingClient.catalogue.add(new SkuDetails(BillingClient.SkuType.INAPP, "gem", "$0.99"));
        EgretNativeAndroid engine = engine(start().get());
        // pays is false, so the store ends this flow with USER_CANCELED.
        gameCalls(engine, "pay", "order1,gem,user1");
        // "nothing" is not in the catalogue, so the product query finds no details.
        gameCalls(engine, "pay", "order2,nothing,user1");

        List<String> errors = received(engine, "payError");
        // Errors arrive in call order because each gameCalls drains the looper before the next
        // call.
        assertEquals("Google pay err, user cancel...", new JSONObject(errors.get(0)).getString("msg"));
        assertEquals("Google pay err,no such product...", new JSONObject(errors.get(1)).getString("msg"));
        assertTrue(received(engine, "paySuccess").isEmpty());
    }

    @Test
    public void pricesAreSentForEachProduct() throws Exception {
        BillingClient.catalogue.add(new SkuDetails(BillingClient.SkuType.INAPP, "gem", "$0.99"));
        BillingClient.catalogue.add(new SkuDetails(BillingClient.SkuType.INAPP, "gold", "$4.99"));
        // Product ids are comma-separated; one setPriceSucess message is expected per product, in
        // request order.
        EgretNativeAndroid engine = gameCalls(engine(start().get()), "setPrice", "gem,gold");

        List<String> prices = received(engine, "setPriceSucess");
        assertEquals(2, prices.size());
        JSONObject gem = new JSONObject(prices.get(0));
        assertEquals("gem", gem.getString("pid"));
        assertEquals("$0.99", gem.getString("price"));
        assertEquals("$4.99", new JSONObject(prices.get(1)).getString("price"));
    }

    @Test
    public void priceOfUnknownProductIsAnError() {
        // Unknown product gives exactly one setPriceError and no price.
        EgretNativeAndroid engine = gameCalls(engine(start().get()), "setPrice", "nothing");

        assertEquals(1, received(engine, "setPriceError").size());
        assertTrue(received(engine, "setPriceSucess").isEmpty());
    }

    @Test
    public void unfinishedPurchasesAreFinishedAtLaunch() throws Exception {
        // t1 is held but not acknowledged, and t2 is already acknowledged; at launch t1 must be
        // consumed and reported, and t2 reported as a repeat.
        BillingClient.purchases.add(new Purchase(BillingClient.SkuType.INAPP, "t1", "gem", PACKAGE, false));
        BillingClient.purchases.add(new Purchase(BillingClient.SkuType.INAPP, "t2", "gold", PACKAGE, true));
        EgretNativeAndroid engine = engine(start().get());
        // Drains whatever the launch-time purchase query left posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("t1", new JSONObject(received(engine, "paySuccess").get(0)).getString("token"));
        assertEquals("Google pay err,repeat acknowledged...",
                new JSONObject(received(engine, "payError").get(0)).getString("msg"));
        // t2 remains because only consumption removes a purchase.
        assertEquals(1, BillingClient.purchases.size());
        assertEquals("t2", BillingClient.purchases.get(0).getPurchaseToken());
    }

    @Test
    public void subscriptionIsAcknowledgedInsteadOfConsumed() throws Exception {
        BillingClient.catalogue.add(new SkuDetails(BillingClient.SkuType.SUBS, "vip", "$9.99"));
        BillingClient.pays = true;
        MainActivity activity = start().get();
        List<String> results = new ArrayList<>();
        // Built directly to pass SkuType.SUBS, since pay in the other tests buys in-app products.
        new GooglePlayUtil(activity, new GooglePlayUtil.MyListener() {
            @Override
            public void onSuccess(String purchase) {
                results.add(purchase);
            }

            @Override
            public void onError(String msg) {
                results.add("error " + msg);
            }
        }, "order3", "vip", BillingClient.SkuType.SUBS, "user1", engine(activity)).connect(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("vip", new JSONObject(results.get(0)).getString("productId"));
        // A subscription is acknowledged rather than consumed, so it stays in the store with its
        // flag set.
        assertTrue(BillingClient.purchases.get(0).isAcknowledged());
    }
}
