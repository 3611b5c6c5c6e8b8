/*
 * Hosts the Egret native game runtime and links it to Google Play billing and to saved login
 * details. onCreate configures and initialises the runtime, registers the named interfaces the
 * game calls, shows the game view, then starts a replay of owned purchases. The pay and setPrice
 * interfaces each create a new GooglePlayUtil and pass its results back to the game through
 * callExternalInterface. setAccountInfo and getAccountInfo store and return the account name and
 * password in SharedPreferences, with the password encrypted by a Keystore AES key that
 * passwordCipher supplies.
 */
package com.talnetor.sanguo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONStringer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";

    private EgretNativeAndroid nativeAndroid;
    /**
     * Assigned in onCreate only after initialize succeeds; the account interfaces read and write
     * through it.
     */
    private SharedPreferences sharedPref;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 1.Init the native lib.
         * 2.Add view to contentView
         * 3.Run the game
         */
        nativeAndroid = new EgretNativeAndroid(this);

        // Returning here leaves the activity with no content view, no registered interfaces and no
        // sharedPref.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /**
         * Config the engine as you need.
         * Sets whether show FPS.
         */
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;

        /**
         * Sets whether to disable native rendering.
         */
        nativeAndroid.config.disableNativeRender = false;

        /**
         * Sets whether to clear the storageCache.
         */
        nativeAndroid.config.clearCache = false;


        /**
         * Sets the max loading time, show error when overtime.
         * Set to 0 will never show error.
         * Unit: ms
         */
        nativeAndroid.config.loadingTimeout = 0;

        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true; // 全面屏横屏配置

        setExternalInterfaces();


        String WebRoot = "http://local/index.html";


        // Failing here returns after the interfaces were registered but before sharedPref is set
        // and the view is shown.
        if (!nativeAndroid.initialize(WebRoot)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // MODE_PRIVATE keeps the file readable only by this app.
        sharedPref = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);

        setContentView(nativeAndroid.getRootFrameLayout());

        // Runs on every onCreate, so owned but unfinished purchases are reported to the game
        // through paySuccess or payError at launch.
        queryPendingGoolgePay();

    }

    // The password is kept encrypted (iv + AES-GCM text) under a key that the Android Keystore holds.
    private Cipher passwordCipher(int mode, byte[] iv) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded with null before it can be queried.
        keyStore.load(null);
        // The key is created once under the AccountInfo alias and reused on later calls.
        if (!keyStore.containsAlias("AccountInfo")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // GCM with no padding is the only mode the key allows, matching the AES/GCM/NoPadding
            // cipher below.
            generator.init(new KeyGenParameterSpec.Builder("AccountInfo",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // For encryption iv is null, so the provider generates the IV and the caller reads it with
        // getIV; for decryption the stored IV is passed with a 128-bit tag length.
        cipher.init(mode, keyStore.getKey("AccountInfo", null), iv == null ? null : new GCMParameterSpec(128, iv));
        return cipher;
    }

    /**
     * Sends the account to the game only when both name and password are non-empty; otherwise the
     * game gets no reply.
     */
    private void getSavedAccount(){
        String userID = sharedPref.getString("account","");
        // A plain "password" is one saved before passwords were encrypted.
        String passWord = sharedPref.getString("password","");
        String encrypted = sharedPref.getString("encryptedPassword", "");
        // A stored encrypted value overrides the plain one.
        if (!encrypted.isEmpty()) {
            try {
                // The stored blob is a 12-byte IV followed by ciphertext plus tag; e.g. a 40-byte
                // blob gives IV bytes 0–11 and 28 bytes to decrypt.
                byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
                passWord = new String(passwordCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12))
                        .doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // On failure the value read from the plain password entry is kept.
                Log.e(TAG, "The saved password can't be decrypted", e);
            }
        }
        if(!userID.isEmpty() && !passWord.isEmpty()){
            JSONStringer jsonText = new JSONStringer();
            try {
                jsonText.object();
                jsonText.key("account").value(userID);
                jsonText.key("password").value(passWord);
                jsonText.endObject();
                nativeAndroid.callExternalInterface("getAccountInfo",jsonText.toString());
            } catch (JSONException e) {

            }
        }

    }

    /**
     * Uses the two-argument constructor with flag 1; no nativeAndroid is needed because that path
     * never reaches pay.
     */
    private void queryPendingGoolgePay(){
        new GooglePlayUtil(MainActivity.this, new GooglePlayUtil.MyListener() {
            @Override
            public void onSuccess(String purchaseJson) {
                Log.d(TAG,"egret pay onSuccess: "+purchaseJson);
                nativeAndroid.callExternalInterface("paySuccess",purchaseJson);
            }

            @Override
            public void onError(String msg) {
                Log.d(TAG,"ergret pay onError: "+msg);
                nativeAndroid.callExternalInterface("payError",msg);
            }
        }).connect(1);
    }

    /**
     * Each price reply triggers its own setPriceSucess call, so the game may receive several for
     * one request.
     */
    private void queryPrice(String productList){
        new GooglePlayUtil(MainActivity.this, new GooglePlayUtil.MyListener() {
            @Override
            public void onSuccess(String PriceJson) {
                Log.d(TAG,"egret get Price onSuccess: "+PriceJson);
                nativeAndroid.callExternalInterface("setPriceSucess",PriceJson);
            }

            @Override
            public void onError(String msg) {
                Log.d(TAG,"egret get Price onError: "+msg);
                nativeAndroid.callExternalInterface("setPriceError",msg);
            }
        },productList).connect(2);
    }


    private void setExternalInterfaces() {

        nativeAndroid.setExternalInterface("pay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG,"egret pay call: "+message);
                // Fields map to orderId, product id and userId; e.g. "o1,gem,u9" buys gem for
                // order o1 and user u9.
                String[] arr = message.split(",");

                GooglePlayUtil googlePlayUtil = new GooglePlayUtil(MainActivity.this, new GooglePlayUtil.MyListener() {
                    @Override
                    public void onSuccess(String purchaseJson) {
                        Log.d(TAG,"egret pay onSuccess: "+purchaseJson);
                        nativeAndroid.callExternalInterface("paySuccess",purchaseJson);
                    }

                    @Override
                    public void onError(String msg) {
                        Log.d(TAG,"ergret pay onError: "+msg);
                        nativeAndroid.callExternalInterface("payError",msg);
                    }
                },arr[0],arr[1], BillingClient.SkuType.INAPP,arr[2],nativeAndroid);
                // A new instance and BillingClient per purchase; handlePurchase ends the client
                // after the consume.
                googlePlayUtil.connect(0);

            }
        });

        nativeAndroid.setExternalInterface("setPrice", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG,"egret setPrice call: "+message);
                queryPrice(message);
            }
        });

        nativeAndroid.setExternalInterface("setAccountInfo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message carries the password, so it is not logged.
                Log.d(TAG, "egret setAccountInfo call");
                // Account and password are separated by three commas; e.g. "alice,,,pw" gives
                // [alice, pw], and any other number of parts is ignored.
                String[] arr = message.split(",,,");
                if (arr != null && arr.length == 2) {
                    if (!arr[0].isEmpty() && !arr[1].isEmpty()) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("account", arr[0]);
                        try {
                            // A fresh encrypt cipher yields a new IV each time; it is stored in
                            // front of the ciphertext, the layout getSavedAccount reads.
                            Cipher cipher = passwordCipher(Cipher.ENCRYPT_MODE, null);
                            byte[] iv = cipher.getIV();
                            byte[] text = cipher.doFinal(arr[1].getBytes(StandardCharsets.UTF_8));
                            byte[] data = Arrays.copyOf(iv, iv.length + text.length);
                            System.arraycopy(text, 0, data, iv.length, text.length);
                            editor.putString("encryptedPassword", Base64.encodeToString(data, Base64.NO_WRAP));
                        } catch (Exception e) {
                            Log.e(TAG, "The password can't be encrypted, so the account is not saved", e);
                            // Returning before commit also drops the pending account edit, so the
                            // stored account and password stay unchanged.
                            return;
                        }
                        // The plain password entry is removed so that only the encrypted one
                        // remains.
                        editor.remove("password");
                        editor.commit();
                    }
                }

            }
        });

        // Replies through the game's getAccountInfo interface rather than through a return value.
        nativeAndroid.setExternalInterface("getAccountInfo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret getAccountInfo.... " );
                getSavedAccount();
            }
        });


        // Engine state and error callbacks are only logged.
        nativeAndroid.setExternalInterface("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onState: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onError: " + message);
            }
        });

        nativeAndroid.setExternalInterface("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get @onJSError: " + message);
            }
        });

        // Only logs the request.
        nativeAndroid.setExternalInterface("hideStatusBar", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.e(TAG, "Get hideStatusBar: " + message);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the game runtime in step with the activity lifecycle.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back asks the runtime to exit, and the key is still passed on to the default
            // handling.
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
