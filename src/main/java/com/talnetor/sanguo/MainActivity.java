package com.talnetor.sanguo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONStringer;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";

    private EgretNativeAndroid nativeAndroid;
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


        if (!nativeAndroid.initialize(WebRoot)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        sharedPref = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);

        setContentView(nativeAndroid.getRootFrameLayout());

        queryPendingGoolgePay();

    }

    private void getSavedAccount(){
        String userID = sharedPref.getString("account","");
        String passWord = sharedPref.getString("password","");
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
                String[] arr = message.split(",,,");
                if (arr != null && arr.length == 2) {
                    if (!arr[0].isEmpty() && !arr[1].isEmpty()) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("account", arr[0]);
                        editor.putString("password", arr[1]);
                        editor.commit();
                    }
                }

            }
        });

        nativeAndroid.setExternalInterface("getAccountInfo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "egret getAccountInfo.... " );
                getSavedAccount();
            }
        });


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
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
