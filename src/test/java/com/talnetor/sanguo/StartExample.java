package com.talnetor.sanguo;

import static com.talnetor.sanguo.MainActivityTest.gameCalls;

import android.view.KeyEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The start: Android (Robolectric) starts MainActivity on a device with OpenGL ES 2.0, and this plays the
 * game's side through the engine stand-in, printing every message the game receives. Its name keeps it
 * out of the plain test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void playTheGamesSide() {
        MainActivity activity = MainActivityTest.start().get();
        EgretNativeAndroid engine = MainActivityTest.engine(activity);

        gameCalls(engine, "setAccountInfo", "player1,,,secret");
        gameCalls(engine, "getAccountInfo", "");
        BillingClient.catalogue.add(new SkuDetails(BillingClient.SkuType.INAPP, "gem_pack", "$0.99"));
        BillingClient.catalogue.add(new SkuDetails(BillingClient.SkuType.INAPP, "gold_pack", "$4.99"));
        gameCalls(engine, "setPrice", "gem_pack,gold_pack");
        gameCalls(engine, "pay", "order-1,gem_pack,player1");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        for (Map.Entry<String, String> message : engine.getMessagesToGame()) {
            System.out.println("game received " + message.getKey() + ": " + message.getValue());
        }
        System.out.println("back pressed; activity finishing: " + activity.isFinishing());
    }
}
