/*
 * Wraps the Google Play Billing client so that each instance does one job: buy one product, replay
 * purchases already owned, or fetch prices for a comma-separated list of product ids.
 * connect(flag) builds a fresh BillingClient with this object as its purchase listener. Only when
 * setup returns OK does it branch on flag to queryPendingPurchase, queryProductPrice or
 * queryAndPayPurchases. A purchase goes from querySkuDetailsAsync to launchBillingFlow, comes back
 * through onPurchasesUpdated, and is then consumed or acknowledged in handlePurchase. Results
 * reach the MyListener as JSON strings, with errors built by makeErrorJson from a message and a
 * code.
 */
package com.talnetor.sanguo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Implements PurchasesUpdatedListener so that launchBillingFlow results arrive in the same
 * instance whose fields (purchaseType, orderId, flag) describe the request.
 */
public class GooglePlayUtil implements PurchasesUpdatedListener {
    String TAG = ".GooglePayUtils";

    private BillingClient mBillingClient = null;
    private boolean isClientInit = false;
    private MyListener mListener = null;
    private Context mContext = null;

    /**
     * Set only by the purchase constructor; orderId and userId go into the billing flow, and
     * orderId is echoed back as orderUid in the success JSON.
     */
    private String orderId = "";
    private String purchaseId = "";
    private String userId = "";
    /**
     * Comma-separated product ids read only by queryProductPrice, where empty entries are skipped.
     */
    private String productIdList = "";

    /**
     * Any value other than 1 or 2 takes the purchase path in connect and onPurchasesUpdated; flag
     * 0 also ends the connection after a consume or acknowledge.
     */
    private int flag = 0; //0 购买  1 查询 2 查询所有道具价格

    private String not_connect = "Google pay error,not connect...";
    private String skuQueryError = "Google pay err,querySku fail...";
    private String no_goods = "Google pay err,no such product...";
    private String call_pay_fail = "Google pay err, call pay method fail...";
    private String pay_cancle = "Google pay err, user cancel...";
    private String pay_fail = "Google pay err,pay fail...";
    private String consume_fail = "Google pay err,consume fail...";

    private String repeat_Acknowledged = "Google pay err,repeat acknowledged...";
    private String getPrice_Fail= "Google pay err,get all price fail...";
    /**
     * Static, so the count of finished price replies is shared by every GooglePlayUtil instance
     * rather than kept per query.
     */
    private static int indexPrice = 0;




    /**
     * Defaults to one-time in-app products; in handlePurchase INAPP means consume and any other
     * type means acknowledge.
     */
    private String purchaseType = BillingClient.SkuType.INAPP;

    private EgretNativeAndroid nativeAndroid;

    /**
     * Used with connect(1) to replay owned purchases, which needs neither product ids nor the game
     * runtime.
     */
    public GooglePlayUtil(Context context,MyListener listener){
        mContext = context;
        mListener = listener;
    }

    /**
     * Used with connect(2); queryProductPrice splits productIdList on commas.
     */
    public GooglePlayUtil(Context context, MyListener listener, String productIdList) {
        mContext = context;
        mListener = listener;
        this.productIdList = productIdList;
    }

    /**
     * Purchase constructor: context must be an Activity because pay casts it for
     * launchBillingFlow, and nativeAndroid must be non-null because pay calls into it.
     */
    public GooglePlayUtil(Context context, MyListener listener,String orderId,String purchaseId,String purchaseType, String userId,EgretNativeAndroid nativeAndroid){

        mContext = context;
        mListener = listener;

        this.orderId = orderId;
        this.purchaseId = purchaseId;
        this.purchaseType = purchaseType;
        this.userId = userId;
        this.nativeAndroid = nativeAndroid;
    }

    /**
     * Starts the connection and returns at once; the chosen query runs later in the setup
     * callback, so the return value serves only for chaining. Each call builds a new BillingClient
     * and replaces any client this instance held before.
     */
    public GooglePlayUtil connect(final int flag) {

        this.flag = flag;
        // The billing library requires enablePendingPurchases before build; setListener(this)
        // routes purchase results to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "onBillingSetupFinished code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isClientInit = true;

                    // Flag 1 replays owned purchases, flag 2 fetches prices, and anything else
                    // starts a purchase of purchaseId.
                    if(flag == 1){
                        queryPendingPurchase();
                    }else if(flag == 2){
                        queryProductPrice();
                    }else {
                        queryAndPayPurchases(purchaseId);
                    }
                } else {
                    // A setup failure reports the billing response code as the error code.
                    onFail(makeErrorJson(not_connect, billingResult.getResponseCode() + ""));
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared and no reconnect is tried, so queryAndPayPurchases or
                // queryProductPrice run afterwards report not_connect.
                isClientInit = false;
            }
        });

        return this;
    }

    /**
     * Looks up SkuDetails for the single id because launchBillingFlow needs a SkuDetails object,
     * not just the id string.
     */
    private void queryAndPayPurchases(String purchaseId) {
        if (!isClientInit) {
            onFail(makeErrorJson(not_connect, "0"));
        } else {
            List<String> skuList = new ArrayList<>();
            skuList.add(purchaseId);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(purchaseType);


            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            Log.e(TAG, "onSkuDetailsResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , skuDetailsList = " + skuDetailsList);

                            // Process the result.
                            if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){

                                onFail(makeErrorJson(skuQueryError, billingResult.getResponseCode() + ""));
                            }else {
                                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                    SkuDetails skuDetails = null;
                                    for (SkuDetails details : skuDetailsList) {
                                        Log.e(TAG, "onSkuDetailsResponse skuDetails = " + details.toString());
                                        // Only an exact getSku match is used; if several entries
                                        // match, the last one wins.
                                        if (purchaseId.equals(details.getSku())) {
                                            skuDetails = details;
                                        }
                                    }

                                    if (skuDetails != null) {
                                        pay(skuDetails);
                                    } else {
                                        // An OK reply with details but no matching id is reported
                                        // like an empty reply: no_goods with code 0.
                                        onFail(makeErrorJson(no_goods, "0"));
                                    }

                                } else {
                                    onFail(makeErrorJson(no_goods, "0"));
                                }
                            }
                        }
                    });
        }


    }

    private void pay(SkuDetails skuDetails) {
        // Tells the game to hide its loading indicator before the Play purchase screen opens.
        nativeAndroid.callExternalInterface("hideLoading","stat pay");
        // userId and orderId are attached as the account and profile ids so the purchase carries
        // the game's user and order.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(userId).setObfuscatedProfileId(orderId).build();

        // Only the launch result is checked here; the outcome of the purchase arrives later in
        // onPurchasesUpdated.
        int code = mBillingClient.launchBillingFlow((Activity) mContext, flowParams).getResponseCode();

        if (code != BillingClient.BillingResponseCode.OK) {
            onFail(makeErrorJson(call_pay_fail, code + ""));
        }

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Purchase updates are handled only by a purchase instance; instances with flag 1 or 2
        // ignore them.
        if(flag != 1 && flag != 2){
            Log.e(TAG, "onPurchasesUpdated code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());

            // OK with a null list falls through to the pay_fail branch, reporting code 0 (the OK
            // code).
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                onFail(makeErrorJson(pay_cancle, "0"));
            } else {
                onFail(makeErrorJson(pay_fail, billingResult.getResponseCode() + ""));
            }
        }

    }

    /**
     * Finishes a purchase: INAPP purchases are consumed, which also lets the product be bought
     * again, and other types are acknowledged. Both success paths send the same JSON with token,
     * productId, packgeName and orderUid.
     */
    private void handlePurchase(final Purchase purchase) {

        // A purchase that is already acknowledged is neither consumed nor acknowledged again and
        // is reported as repeat_Acknowledged with an empty code.
        if (!purchase.isAcknowledged()) {

            if (BillingClient.SkuType.INAPP.equals(purchaseType)) {
                // Consume the purchase for consumables.
                ConsumeParams consumeParams =ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.e(TAG, "onConsumeResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , purchaseToken = " + purchase.getPurchaseToken());

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (mListener != null) {
                                JSONStringer jsonText = new JSONStringer();
                                try {
                                    jsonText.object();
                                    jsonText.key("token").value(purchase.getPurchaseToken());
                                    jsonText.key("productId").value(purchase.getSku());
                                    jsonText.key("packgeName").value(purchase.getPackageName());
                                    jsonText.key("orderUid").value(orderId);
                                    jsonText.endObject();
                                    // orderUid comes from this instance's orderId, so for a flag 1
                                    // replay instance it is the empty default "".
                                    mListener.onSuccess(jsonText.toString());
                                } catch (JSONException e) {

                                }
                            }
                        } else {

                            // A failed consume reports consume_fail with the billing response
                            // code; the connection is still ended below for flag 0.
                            onFail(makeErrorJson(consume_fail, billingResult.getResponseCode() + ""));
                        }

                        // Only a purchase instance closes its client here; a flag 1 instance may
                        // be finishing several purchases and keeps its connection.
                        if (flag == 0) {
                            mBillingClient.endConnection();
                        }

                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            } else {
                // Acknowledge the purchase for non-consumables.
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                        Log.e(TAG, "onConsumeResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , purchaseToken = " + purchase.getPurchaseToken());

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (mListener != null) {
                                JSONStringer jsonText = new JSONStringer();
                                try {
                                    jsonText.object();
                                    jsonText.key("token").value(purchase.getPurchaseToken());
                                    jsonText.key("productId").value(purchase.getSku());
                                    jsonText.key("packgeName").value(purchase.getPackageName());
                                    jsonText.key("orderUid").value(orderId);
                                    jsonText.endObject();
                                    mListener.onSuccess(jsonText.toString());
                                } catch (JSONException e) {

                                }
                            }
                        } else {

                            // A failed acknowledge reuses the consume_fail message with the
                            // billing response code.
                            onFail(makeErrorJson(consume_fail, billingResult.getResponseCode() + ""));
                        }

                        if (flag == 0) {
                            mBillingClient.endConnection();
                        }


                    }
                };
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

            }
        }else {
            onFail(makeErrorJson(repeat_Acknowledged, ""));
        }






    }

    /**
     * Calls queryPurchases, which returns owned purchases of purchaseType without a callback, and
     * passes each one to handlePurchase so unfinished ones are consumed and reported. A non-OK
     * code or an empty list reports nothing to the listener.
     */
    private void queryPendingPurchase() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(purchaseType);
        Log.e(TAG, "queryPurchase code = " + purchasesResult.getResponseCode() + " getPurchasesList = " + purchasesResult.getPurchasesList());

        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchasesResult.getPurchasesList().isEmpty()) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                handlePurchase(purchase);
            }
        }
    }


    /**
     * Sends one querySkuDetailsAsync per non-empty id, and each OK reply goes to the listener as
     * its own JSON string, so one call can produce several onSuccess calls.
     */
    private void queryProductPrice() {
        if (!isClientInit) {
            onFail(makeErrorJson(not_connect, "0"));
        } else {
            // Example: "a,,b" splits to [a, "", b]; the empty entry is skipped, so two queries run
            // while the array length stays 3.
            String[] prouductIdArr = productIdList.split(",");

            for (int i = 0; i < prouductIdArr.length; i++) {
                if(!prouductIdArr[i].isEmpty()){
                    List<String> skuList = new ArrayList<>();
                    skuList.add(prouductIdArr[i]);

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(purchaseType);


                    mBillingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {

                                    Log.e(TAG, "queryProductPrice code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , skuDetailsList = " + skuDetailsList);

                                    // Process the result.
                                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                                        onFail(makeErrorJson(getPrice_Fail, billingResult.getResponseCode() + ""));
                                    } else {
                                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                            JSONStringer jsonText = new JSONStringer();
                                            try {

                                                for (SkuDetails details : skuDetailsList) {
                                                    Log.e(TAG, "queryProductPrice skuDetails = " + details.toString());
                                                    // Writes one object per returned detail, holding its
                                                    // pid and formatted price.
                                                    jsonText.object();
                                                    jsonText.key("pid").value(details.getSku());
                                                    jsonText.key("price").value(details.getPrice());
                                                    jsonText.endObject();
                                                }
                                                mListener.onSuccess(jsonText.toString());
                                            } catch (JSONException e) {
                                                onFail(makeErrorJson(getPrice_Fail, "0"));
                                            } finally {
                                                // Counting happens in finally, so replies whose JSON
                                                // fails are counted too; non-OK or empty replies
                                                // skip this block and are not counted.
                                                indexPrice++;
                                                Log.e(TAG, "queryProductPrice index = " + indexPrice);
                                                // Closes the client when the shared count equals the
                                                // array length minus one; e.g. for "a,b,c" with the
                                                // count starting at 0, it closes after the second
                                                // counted reply.
                                                if (indexPrice == prouductIdArr.length - 1) {
                                                    mBillingClient.endConnection();
                                                }
                                            }


                                        } else {

                                            onFail(makeErrorJson(getPrice_Fail, "0"));

                                        }
                                    }
                                }
                            });
                }

            }

        }

    }


    /**
     * With no listener the error is dropped.
     */
    private void onFail(String msg) {
        if (mListener != null) {
            mListener.onError(msg);
        }
    }


     /**
      * Builds {"code":code,"msg":msg} with both values as strings; e.g. makeErrorJson(no_goods,
      * "0") gives code "0" with the no_goods text. The preset string is returned only if
      * JSONStringer throws.
      */
     private String makeErrorJson(String msg, String code) {

         String errJson = "{\"code\":\"99999\",\"msg\":\".\"}";


         JSONStringer jsonText = new JSONStringer();

         try {
             jsonText.object();
             jsonText.key("code").value(code);
             jsonText.key("msg").value(msg);
             jsonText.endObject();
             errJson = jsonText.toString();
         } catch (JSONException e) {

         }

         return errJson;
     }

    /**
     * onSuccess receives a purchase or price JSON string and onError the JSON built by
     * makeErrorJson.
     */
    public interface MyListener{
        void onSuccess(String purchase);
        void onError(String msg);
    }


}
