/*
 * Runs the monthly Google Play subscription. It connects a BillingClient, reads owned "subs"
 * purchases and checks each one's RSA signature. It then records the purchase in a Parse class
 * named by AppConfig.subtitle and credits heart counters on the current ParseUser. initForPurchase
 * sets userInitiated and sends owned purchases through processPurchases, acknowledgement and
 * acknowledgeListener; initialize clears it and sends them through restorePurchases and
 * savePurchaseRecord, which store messages in AppConfig.sessionToken and sessionId instead of
 * showing dialogs. purchaseSubscription opens the Play purchase sheet, whose result comes back
 * through onPurchasesUpdated into processPurchases. One of the two init methods must run first,
 * because every path uses the activity, context and billingClient fields they fill.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Google Play 구독(월간 패키지) 결제 처리.
 *
 * 구독 상품 조회와 결제, 구매 확인(acknowledge), 서명 검증,
 * Parse 서버의 구매 기록 저장과 하트 지급, 구독 상태 표시를 담당한다.
 *
 * userInitiated 가 true 이면 결과를 바로 Dialog 로 보여주고,
 * false 이면 메시지를 AppConfig 의 sessionToken / sessionId 에 저장만 한다.
 */
public class SubscriptionManager implements PurchasesUpdatedListener {

    /** BillingClient 인스턴스 */
    private BillingClient billingClient;
    /** Dialog 표시 및 화면 종료에 쓰는 Activity */
    private Activity activity;
    /** AlertDialog 생성 등에 사용하는 컨텍스트 */
    private Context context;

    /** 구매 확인(acknowledge) 요청 후 콜백에서 사용할 구매 데이터 */
    String purchaseData;
    /** 구매 확인(acknowledge) 요청 후 콜백에서 사용할 서명값 */
    String purchaseSignature;

    /** true = 사용자가 결제 화면에서 시작한 처리(Dialog 표시), false = 자동 조회 */
    boolean userInitiated = false;

    /** 서명 검증용 공개키의 앞부분 (36자) */
    String accountKey = "";

    /** 서명 검증용 공개키의 뒷부분 (Base64), 앞에 accountKey 를 붙여 사용 */
    private static final String RSA_PUBLIC_KEY = "CgKCAQEAkXp8mlJ0D9Lupxf2C7KOsGBvHSZWXRXmFqdGyRXat7e0KzFhNX0OcKziPt/kxJ0pgmOLWIAdkGQxv/PxFNXCDdOKbbfawZDFhYqzxc0F/IFjpFzTNpMuPTYHfdQxwIh9fVP+O2xIzv3JVnr/AkxyHd4a+BczG7ZdUH/zwAptttcwJQCrA9NXp6pUq5ydGK0B6sfTqVT+23fLQoJty+UuiiCZaAwP4gq8LCuaYJ4tp/cSiNqQ38b+/DsOvrdv8mt0eFEvphCQlG15Xc76f2w5ZDfeC6OX9XL2DMCfNTJI27z2Z63RWCpAPb3a3MVm12ofaAH57vWEVzVDl57D2QWqawIDAQAB";

    /** 구독 상품 ID */
    private static final String SUBSCRIPTION_ID = "kr.co.sydaren.attisoyou.renewal01";

    /**
     * 구매 확인(acknowledge) 결과 콜백.
     *
     * 성공하면 서명을 다시 검증한 뒤 order_id 로 Parse 의 구매 기록을 찾아
     * 새로 저장하거나 갱신하고 grantHeartReward() 로 하트를 지급한다.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        // Runs once for each acknowledgePurchase request made by processPurchases. It reads the
        // purchase from the purchaseData and purchaseSignature fields rather than from a Purchase
        // object, so it sees whatever values were stored just before the most recent acknowledge
        // call.
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // Code 0 is BillingResponseCode.OK. Any other code goes to the failure branch at the
            // bottom, which reports the code but leaves the subscription state as it was.
            if (billingResult.getResponseCode() == 0) {
                // This is captured inside the OK branch, so responseCode is always 0 here. It is
                // later written to data_code of the Parse record.
                final int responseCode = billingResult.getResponseCode();
                // The fields are copied into final locals, so the nested Parse callback keeps
                // these values even if processPurchases stores another purchase in the fields
                // before the callback runs.
                final String data = purchaseData;
                final String signature = purchaseSignature;
                // The signature is checked again here, although processPurchases already checked
                // it before acknowledging. A failure stops the flow before any server record is
                // written or any hearts are credited.
                if (!verifySignature(data, signature)) {
                    // In background mode the message is only stored. handleExpiredSubscription
                    // then decides from the server record whether access continues under the
                    // error_count grace.
                    if (!userInitiated) {
                        AppConfig.getInstance().sessionToken = String.format("확인");
                        AppConfig.getInstance().sessionId = String.format("오류가 있어 결제에 실패하였습니다.\n문제가 지속될 경우 help@support.example으로 문의 주세요.\n크래커, cydia, 프리덤 등 결제 해킹이 의심되는 경우 범죄 행위로 간주합니다. (e_561823)");
                        handleExpiredSubscription();
                    } else {
                        String message = String.format("오류가 있어 결제에 실패하였습니다.\n문제가 지속될 경우 help@support.example으로 문의 주세요.\n크래커, cydia, 프리덤 등 결제 해킹이 의심되는 경우 범죄 행위로 간주합니다. (e_56123)");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Confirming the dialog closes the store screen after a failed
                                // verification.
                                activity.finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setMessage(message);
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                        // This runs as soon as the dialog is queued, not when the user confirms.
                        // It switches limits off and sets the store label to not subscribed.
                        updateSubscriptionStatus(false);
                    }
                    return;
                }
                // The subscription is marked active as soon as the signature verifies, before the
                // Parse record is found or saved. A later ownership mismatch can still switch
                // access off through setGenderLimits(false).
                updateSubscriptionStatus(true);
                try {
                    // 구매 데이터 JSON 파싱
                    JSONObject object = new JSONObject(data);
                    // The values read for productId, purchaseState, purchaseToken and packageName
                    // are thrown away. These reads only act as presence checks that abort on a
                    // missing key.
                    object.getString("productId");
                    // orderId is the lookup key, so a purchase whose order already has a record
                    // reuses that record instead of creating another.
                    final String order_id = object.getString("orderId");
                    // purchaseTime stays a string of epoch milliseconds and is parsed with
                    // Long.parseLong inside the callback.
                    final String purchaseTime = object.getString("purchaseTime");
                    object.getString("purchaseState");
                    object.getString("purchaseToken");
                    object.getString("packageName");

                    // 같은 order_id 의 구매 기록 조회
                    ParseQuery<ParseObject> finder = ParseQuery.getQuery(AppConfig.getInstance().subtitle);
                    finder.selectKeys(Arrays.asList("username", "order_id", "force_value", "expire_date", "is_send_heart", "updatedAt"));
                    finder.whereEqualTo("order_id", order_id);
                    finder.orderByDescending("updatedAt");
                    finder.setLimit(1);
                    // findInBackground returns at once. Everything in the callback runs later,
                    // after this listener method has already returned.
                    finder.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> objects, ParseException e) {
                            // A query error (e != null) ends silently: no record is written, no
                            // hearts are credited, and the active status set above stays in place.
                            if (e == null) {
                                ParseUser user = ParseUser.getCurrentUser();
                                // An empty result means this order has never been recorded, which
                                // leads to the new-record branch.
                                if (objects.size() > 0) {
                                    ParseObject purchaseClient = objects.get(0);
                                    String _username = user.getUsername();
                                    String username = purchaseClient.getString("username");

                                    // The stored username must match the signed-in user. On a
                                    // mismatch nothing is saved, no hearts are credited and limits
                                    // are switched off.
                                    if (!_username.equals(username)) {
                                        // 다른 아이디로 구매된 기록
                                        if (!userInitiated) {
                                            AppConfig.getInstance().sessionToken = String.format("확인");
                                            AppConfig.getInstance().sessionId = String.format("현재 아이디:%s\n구매 아이디:%s\n\n월간 패키지는 구매한 아이디로만 사용이 가능합니다.\n\n문의:help@support.example", _username, username, username);
                                        } else {
                                            String message = String.format("현재 아이디:%s\n구매 아이디:%s\n\n월간 패키지는 구매한 아이디로만 사용이 가능합니다.\n\n문의:help@support.example", _username, username, username);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.setMessage(message);
                                            AppConfig.getInstance().showDialogSafely(activity, builder);
                                        }
                                        // Switches access off for this account, even though the
                                        // purchase itself verified.
                                        AppConfig.getInstance().setGenderLimits(false);
                                        return;
                                    }

                                    // 기존 기록을 이번 구매 정보로 덮어씀
                                    purchaseClient.put("username", user.getUsername());
                                    purchaseClient.put("email", user.getEmail());
                                    purchaseClient.put("force_value", 0);
                                    purchaseClient.put("error_count", 0);
                                    purchaseClient.put("is_send_heart", false);
                                    // Only this branch copies pf_gender into the record; the
                                    // new-record branch leaves gender unset.
                                    purchaseClient.put("gender", user.getInt("pf_gender"));
                                    // pay_cash and heart_total take the user's counters before
                                    // grantHeartReward raises them, so they hold the totals from
                                    // before the purchase.
                                    int payCash = user.getInt("store_pay_cash");
                                    int storeHeart = user.getInt("store_heart_auto");
                                    purchaseClient.put("pay_cash", payCash);
                                    purchaseClient.put("heart_total", storeHeart);
                                    purchaseClient.put("order_id", order_id);
                                    // Play's purchaseTime is in milliseconds since the epoch,
                                    // which is the same unit that new Date expects.
                                    long buyDatetime = Long.parseLong(purchaseTime);
                                    Date buyDate = new Date(buyDatetime);
                                    purchaseClient.put("buy_date", buyDate);
                                    // real_buy_date stores AppConfig's latest-update time, next to
                                    // the Play purchase time kept in buy_date.
                                    purchaseClient.put("real_buy_date", AppConfig.getInstance().getLatestUpdate());
                                    Calendar calWoo = Calendar.getInstance();
                                    calWoo.setTime(buyDate);
                                    // Calendar.add clamps the day to the length of the target
                                    // month. For example, a purchase on day 31 expires on day 30
                                    // of a 30-day month, not on the first day of the month after.
                                    calWoo.add(Calendar.MONTH, 1); // 구매일 + 1개월
                                    purchaseClient.put("expire_date", calWoo.getTime());
                                    purchaseClient.put("data_code", responseCode);
                                    purchaseClient.put("data_purchase", data);
                                    purchaseClient.put("data_signature", signature);
                                    // The advertising id is stored as uuid only when it is longer
                                    // than 10 characters. A null or shorter value leaves the
                                    // column unset.
                                    String pendingText = AppConfig.getInstance().getAdvertisingId();
                                    if (pendingText != null && pendingText.length() > 10) {
                                        purchaseClient.put("uuid", pendingText);
                                    }
                                    try {
                                        // save() blocks until the server answers. Hearts are
                                        // credited only after a successful save; a ParseException
                                        // skips both the credit and the status update below.
                                        purchaseClient.save();
                                        grantHeartReward(purchaseClient);
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                        return;
                                    }
                                } else {
                                    // 신규 구매 기록 생성
                                    ParseObject purchaseClient = new ParseObject(AppConfig.getInstance().subtitle);
                                    purchaseClient.put("username", user.getUsername());
                                    purchaseClient.put("email", user.getEmail());
                                    purchaseClient.put("force_value", 0);
                                    purchaseClient.put("error_count", 0);
                                    purchaseClient.put("is_send_heart", false);
                                    int payCash = user.getInt("store_pay_cash");
                                    int storeHeart = user.getInt("store_heart_auto");
                                    purchaseClient.put("pay_cash", payCash);
                                    purchaseClient.put("heart_total", storeHeart);
                                    purchaseClient.put("order_id", order_id);
                                    long buyDatetime = Long.parseLong(purchaseTime);
                                    Date buyDate = new Date(buyDatetime);
                                    purchaseClient.put("buy_date", buyDate);
                                    purchaseClient.put("real_buy_date", AppConfig.getInstance().getLatestUpdate());
                                    Calendar calWoo = Calendar.getInstance();
                                    calWoo.setTime(buyDate);
                                    calWoo.add(Calendar.MONTH, 1); // 구매일 + 1개월
                                    purchaseClient.put("expire_date", calWoo.getTime());
                                    purchaseClient.put("data_code", responseCode);
                                    purchaseClient.put("data_purchase", data);
                                    purchaseClient.put("data_signature", signature);
                                    String pendingText = AppConfig.getInstance().getAdvertisingId();
                                    if (pendingText != null && pendingText.length() > 10) {
                                        purchaseClient.put("uuid", pendingText);
                                    }
                                    try {
                                        purchaseClient.save();
                                        grantHeartReward(purchaseClient);
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                        return;
                                    }
                                }
                                // Reached only after either branch saves without error. It sets
                                // the active status again now that the server record exists.
                                updateSubscriptionStatus(true);
                            }
                        }
                    });
                    // Returns before the error UI in the catch block; the outcome of the lookup is
                    // handled entirely inside the callback above.
                    return;
                } catch (Exception e) {
                    // Covers failures while parsing the JSON or building the query. Exceptions
                    // thrown later inside the Parse callback happen outside this try block.
                    e.printStackTrace();

                    // Background mode stores a different error tag from the one shown in the
                    // foreground dialog below.
                    if (!userInitiated) {
                        AppConfig.getInstance().sessionToken = String.format("확인");
                        AppConfig.getInstance().sessionId = String.format("구독 결제 오류 (err 641523)");
                        return;
                    }
                    String message = String.format("구독 결제 오류 (err 41523)");
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.setMessage(message);
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                }
            } else {
                // 구매 확인 실패
                if (!userInitiated) {
                    // Acknowledgement failed. The response code is reported, but the subscription
                    // status is not changed and the acknowledgement is not retried.
                    AppConfig.getInstance().sessionToken = String.format("확인");
                    AppConfig.getInstance().sessionId = String.format("상품 소모에 실패하였습니다.\n\n오류코드 : %d\n\n문제가 지속되는 경우 help@support.example으로 이메일을 주시기 바랍니다.", billingResult.getResponseCode());
                    return;
                }
                String message = String.format("상품 소모에 실패하였습니다.\n\n오류코드 : %d\n\n문제가 지속되는 경우 help@support.example으로 이메일을 주시기 바랍니다.", billingResult.getResponseCode());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                builder.setCancelable(false);
                builder.setMessage(message);
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
        }
    };

    /**
     * 구독 상품 정보를 조회하고 결제 UI 를 띄운다.
     *
     * 기기가 구독 기능을 지원하지 않거나 상품 조회에 실패하면
     * 안내 Dialog 를 띄우고 확인 시 화면을 종료한다.
     */
    private void launchPurchaseFlow() {
        // Needs a connected billingClient. purchaseSubscription calls this only when the client is
        // ready or when its new connection has just reported OK.
        List<String> skuList = new ArrayList<>();
        skuList.add(SUBSCRIPTION_ID);

        // 구독 타입 명시: "subs"
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList);
        // The "subs" type makes the query look among subscription products, matching the
        // queryPurchases("subs") calls elsewhere.
        skuDetailsParamsBuilder.setType("subs");

        // 기기의 구독 기능 지원 여부 확인
        BillingResult billingResult = billingClient.isFeatureSupported("subscriptions");
        if (billingResult.getResponseCode() == 0) {
            billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // An OK result with a null or empty list means the store did not return the
                    // SKU.
                    if (billingResult.getResponseCode() == 0) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            // 첫 번째 상품으로 결제 UI 실행 → 결과는 onPurchasesUpdated(BillingResult, List) 로 전달됨
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                            // Only one SKU was requested, so the first entry is the subscription
                            // product. The purchase result arrives later in onPurchasesUpdated.
                            flowParamsBuilder.setSkuDetails(skuDetailsList.get(0));
                            BillingFlowParams flowParams = flowParamsBuilder.build();
                            // launchBillingFlow needs an Activity, not just a Context, to host the
                            // Play purchase sheet.
                            billingClient.launchBillingFlow(activity, flowParams);
                        } else {
                            // 조회된 구독 상품 없음
                            String message = String.format("구독 상품 정보가 존재하지 않습니다. (err_87433)\n\n오류코드 : %d", billingResult.getDebugMessage());
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.finish();
                                }
                            });
                            builder.setCancelable(false);
                            builder.setMessage(message);
                            AppConfig.getInstance().showDialogSafely(activity, builder);
                        }
                        return;
                    } else {
                        // 상품 조회 실패
                        String message = String.format("구독(정기결제)를 불러오는데 실패하였습니다.\n\n문제가 지속되는 경우에는 Google Play 스토어를 업데이트 해주세요.\n\n오류코드 : %d", billingResult.getResponseCode());
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setMessage(message);
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                        return;
                    }
                }
            });
        } else {
            // 구독 기능 미지원 기기
            String message = String.format("이 휴대폰은 구독(정기결제)이 지원되지 않습니다.\n\nGoogle Play 스토어를 업데이트 해주세요.\n\n오류코드 : %d", billingResult.getResponseCode());
            // Without subscription support no product query is made, and confirming the dialog
            // closes the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
            builder.setCancelable(false);
            builder.setMessage(message);
            AppConfig.getInstance().showDialogSafely(activity, builder);
        }
    }

    /**
     * 구매 결과 콜백.
     *
     * @param billingResult 결제 응답 결과
     * @param purchases 구매 목록 (null 가능)
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The BillingClient calls this because this instance is registered with setListener. Code
        // 0 with a null list matches no branch and is ignored, as are all codes other than 0, 1
        // and 7.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            // OK: 새 구매 처리
            processPurchases(purchases);
        } else if (billingResult.getResponseCode() == 7) {
            // ITEM_ALREADY_OWNED: 보유 중인 구독 목록으로 처리
            List<Purchase> ownedPurchases = billingClient.queryPurchases("subs").getPurchasesList();
            if (ownedPurchases != null) {
                processPurchases(ownedPurchases);
            }
        } else if (billingResult.getResponseCode() == 1) {
            // USER_CANCELED
            String message = String.format("사용자에 의해 결제가 취소 되었습니다.");
            // A cancellation only informs the user. The activity stays open and the subscription
            // status is unchanged.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.setMessage(message);
            AppConfig.getInstance().showDialogSafely(activity, builder);
        }
    }

    /**
     * 서버의 구독 기록(AppConfig.rootObject)으로 구독이 유효한지 확인.
     *
     * @return force_value 가 0 이고 expire_date 가 현재보다 뒤이면 true
     */
    public boolean isSubscriptionActive() {
        // Access needs a loaded rootObject whose force_value is 0. Any other force_value overrides
        // the expiry date and returns false.
        if (AppConfig.getInstance().rootObject != null && AppConfig.getInstance().rootObject.getInt("force_value") == 0) {
            // The reference time comes from AppConfig.getLatestUpdate, not from a clock read in
            // this method.
            Date latestUpdate = AppConfig.getInstance().getLatestUpdate();
            ParseUser.getCurrentUser();
            Date expireDate = null;
            try {
                // Errors from getDate are swallowed and leave expireDate null, which makes the
                // method return false.
                expireDate = AppConfig.getInstance().rootObject.getDate("expire_date");
            } catch (Exception e) {
            }
            if (expireDate != null) {
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(latestUpdate);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(expireDate);
                // The check is strictly after, so an expiry equal to the reference time counts as
                // expired. Example: expiry 10:00 with reference 09:59 returns true; with reference
                // 10:00 it returns false.
                if (cal2.after(cal1)) { // 만료일이 현재 이후
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 구독 상태를 AppConfig 에 저장하고 View_StoreRenewActivity 의 상태 텍스트를 갱신.
     */
    private void updateSubscriptionStatus(boolean isActive) {
        // The label text is chosen from AppConfig.isLimitMode after setGenderLimits runs, so it
        // shows what AppConfig reports rather than isActive directly.
        AppConfig.getInstance().setGenderLimits(isActive);

        // context must be a View_StoreRenewActivity. The cast throws ClassCastException for any
        // other Context, so this method only works while that screen is the context.
        if (AppConfig.getInstance().isLimitMode()) {
            ((View_StoreRenewActivity) context).cashLabel.setText(String.format("구독 중"));
        } else {
            ((View_StoreRenewActivity) context).cashLabel.setText(String.format("구독 중이 아님"));
        }
    }

    /**
     * 구매 데이터의 서명 검증.
     *
     * accountKey 가 36자보다 짧으면 AppConfig.pendingSource(36자)로 채운 뒤
     * accountKey + RSA_PUBLIC_KEY 를 공개키로 사용한다.
     *
     * @param purchaseData 구매 데이터 JSON 문자열
     * @param purchaseSignature 구매 데이터 서명값
     * @return 검증 통과 여부 (예외 시 false)
     */
    private boolean verifySignature(String purchaseData, String purchaseSignature) {
        try {
            // accountKey is taken from AppConfig.pendingSource only when accountKey is shorter
            // than 36 characters and pendingSource is exactly 36; otherwise the current accountKey
            // is used as it is.
            if (accountKey.length() < 36 && AppConfig.getInstance().pendingSource != null && AppConfig.getInstance().pendingSource.length() == 36) {
                accountKey = AppConfig.getInstance().pendingSource;
            }
            // The Base64 public key is the accountKey prefix followed by RSA_PUBLIC_KEY.
            // PurchaseSecurity does the actual check. Any exception, including the one a null
            // accountKey causes in the length check, returns false.
            return PurchaseSecurity.verifyPurchase(accountKey + RSA_PUBLIC_KEY, purchaseData, purchaseSignature);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 구매 목록 처리 (결제 화면에서 호출).
     *
     * 구매 완료(1) 상태이면 서명 검증 후 미확인 구매는 acknowledge 를 요청하고,
     * 보류(2) 또는 미지정(0) 상태이면 안내 메시지를 띄운다.
     *
     * @param purchases 구매 목록
     */
    void processPurchases(List<Purchase> purchases) {
        // Order matters here: a signature failure returns from the whole method, so purchases
        // after it in the list are not examined.
        for (Purchase purchase : purchases) {

            // Only the configured subscription SKU is handled; every other product is skipped
            // before any state check.
            if (!SUBSCRIPTION_ID.equals(purchase.getSku())) {
                // 다른 상품은 건너뜀
                continue;
            }

            // 구매 상태 1 = PURCHASED
            if (purchase.getPurchaseState() == 1) {
                // The Play JSON is checked against its signature before acknowledging, so a
                // purchase that fails verification is never acknowledged on this path.
                if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // 서명 검증 실패
                    if (!userInitiated) {
                        AppConfig.getInstance().sessionToken = String.format("확인");
                        AppConfig.getInstance().sessionId = String.format("오류가 있어 결제에 실패하였습니다.\n문제가 지속될 경우 help@support.example으로 문의 주세요.\n크래커, cydia, 프리덤 등 결제 해킹이 의심되는 경우 범죄 행위로 간주합니다. (e_65605)");
                        // Background mode hands the failure to handleExpiredSubscription, which
                        // may keep access while the server grace count allows it.
                        handleExpiredSubscription();
                    } else {
                        String message = String.format("오류가 있어 결제에 실패하였습니다.\n문제가 지속될 경우 help@support.example으로 문의 주세요.\n크래커, cydia, 프리덤 등 결제 해킹이 의심되는 경우 범죄 행위로 간주합니다. (e_56205)");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setMessage(message);
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                        updateSubscriptionStatus(false);
                    }
                    return;
                }

                // 아직 확인(acknowledge)되지 않은 구매
                if (!purchase.isAcknowledged()) {
                    // acknowledgeListener 에서 사용할 구매 데이터 보관
                    purchaseData = purchase.getOriginalJson();
                    purchaseSignature = purchase.getSignature();

                    AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                    acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();
                    // Acknowledgement is asynchronous. Re-verification, the Parse record and the
                    // heart credit all happen later in acknowledgeListener.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                    continue;
                }
                // 이미 확인된 구매
                updateSubscriptionStatus(true);
                purchase.isAutoRenewing();
                continue;
            }

            // State 2 means the payment is still pending. Background mode stores the message and
            // runs handleExpiredSubscription; foreground mode shows a dialog that offers the Play
            // subscription settings.
            if (SUBSCRIPTION_ID.equals(purchase.getSku()) && purchase.getPurchaseState() == 2) {
                // 구매 상태 2 = PENDING
                if (!userInitiated) {
                    AppConfig.getInstance().sessionToken = String.format("확인");
                    AppConfig.getInstance().sessionId = String.format("현재 구매가 보류중인 정기결제 (월간패키지) 상품이 있습니다.\n\n정기결제 페이지를 확인하여 문제를 해결해주시기 바랍니다.");
                    handleExpiredSubscription();
                    continue;
                }
                // 확인 시 정기결제 관리 페이지로 이동
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // openSubscriptionSettings uses the activity field to start the view
                        // intent.
                        openSubscriptionSettings();
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.setTitle("확인");
                builder.setMessage("현재 구매가 보류중인 정기결제 (월간패키지) 상품이 있습니다.\n\n정기결제 페이지를 확인하여 문제를 해결해주시기 바랍니다.");
                AppConfig.getInstance().showDialogSafely(activity, builder);
            } else {
                // 구매 상태 0 = UNSPECIFIED_STATE 만 처리
                if (!SUBSCRIPTION_ID.equals(purchase.getSku()) || purchase.getPurchaseState() != 0) {
                    continue;
                }
                if (!userInitiated) {
                    AppConfig.getInstance().sessionToken = String.format("확인");
                    AppConfig.getInstance().sessionId = String.format("정기결제 (월간패키지) 구매내역이 확인이 되지않습니다.\n\n환경설정 -> 애플리케이션 -> [GooglePlay스토어] -> 저장공간\n에 들어가셔서 [캐시 삭제]를 클릭해 주세요.\n\n문제가 계속 발생하는 경우 앱을 제거후 다시 설치해 주시기 바랍니다.");
                    handleExpiredSubscription();
                    continue;
                }
                String message = String.format("정기결제 (월간패키지) 구매내역이 확인이 되지않습니다.\n\n환경설정 -> 애플리케이션 -> [GooglePlay스토어] -> 저장공간\n에 들어가셔서 [캐시 삭제]를 클릭해 주세요.\n\n문제가 계속 발생하는 경우 앱을 제거후 다시 설치해 주시기 바랍니다.");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.setMessage(message);
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
            // Reached only in foreground mode for pending or unspecified purchases, because
            // background mode continues to the next item before this line.
            updateSubscriptionStatus(false);
        }
    }

    /**
     * 구매 목록 처리 (자동 복원 시 호출, Dialog 없음).
     *
     * 확인된 구매는 savePurchaseRecord() 로 서버 기록을 갱신한다.
     *
     * @param purchases 구매 목록
     */
    void restorePurchases(List<Purchase> purchases) {
        // Background counterpart of processPurchases: it never acknowledges, shows at most a
        // Toast, and stores its messages in AppConfig.sessionToken and sessionId.
        for (Purchase purchase : purchases) {

            if (!SUBSCRIPTION_ID.equals(purchase.getSku())) {
                // 다른 상품은 건너뜀
                continue;
            }

            if (purchase.getPurchaseState() == 1) {
                // A bad signature ends the whole restore. The connection is closed and the
                // remaining purchases are skipped.
                if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // 서명 검증 실패
                    String message = String.format("오류가 있어 결제에 실패하였습니다.\n문제가 지속될 경우 help@support.example으로 문의 주세요.\n크래커, cydia, 프리덤 등 결제 해킹이 의심되는 경우 범죄 행위로 간주합니다. (e_56205)");
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    handleExpiredSubscription();
                    resetBilling();
                    return;
                }
                // An unacknowledged purchase is not acknowledged here. Only a message is stored
                // and the client is released; acknowledgement happens only on the processPurchases
                // path.
                if (!purchase.isAcknowledged()) {
                    // 아직 확인되지 않은 구매 — 구매 안내 메시지만 저장
                    AppConfig.getInstance().sessionToken = String.format("확인");
                    AppConfig.getInstance().sessionId = String.format("월간 패키지 구매가 완료 되었습니다.\n\n월간 패키지 페이지를 지금 확인해 주시기 바랍니다.");
                    resetBilling();
                    continue;
                }
                // 확인된 구매 — 서버 기록 갱신
                savePurchaseRecord(purchase.getOriginalJson(), purchase.getSignature());
                purchase.isAutoRenewing();
                continue;
            }

            if (SUBSCRIPTION_ID.equals(purchase.getSku()) && purchase.getPurchaseState() == 2) {
                // 구매 상태 2 = PENDING
                AppConfig.getInstance().sessionToken = String.format("확인");
                AppConfig.getInstance().sessionId = String.format("현재 구매가 보류중인 정기결제 (월간패키지) 상품이 있습니다.\n\n정기결제 페이지를 확인하여 문제를 해결해주시기 바랍니다.");
            } else {
                if (!SUBSCRIPTION_ID.equals(purchase.getSku()) || purchase.getPurchaseState() != 0) {
                    continue;
                }
                AppConfig.getInstance().sessionToken = String.format("확인");
                AppConfig.getInstance().sessionId = String.format("정기결제 (월간패키지) 구매내역이 확인이 되지않습니다.\n\n환경설정 -> 애플리케이션 -> [GooglePlay스토어] -> 저장공간\n에 들어가셔서 [캐시 삭제]를 클릭해 주세요.\n\n문제가 계속 발생하는 경우 앱을 제거후 다시 설치해 주시기 바랍니다.");
            }
            // Pending and unspecified purchases both end here, and handleExpiredSubscription
            // decides access from the server record.
            handleExpiredSubscription();
        }
    }

    /**
     * 자동 복원 모드로 초기화하고 구독 내역을 조회.
     */
    public void initialize(Activity activity, Context context) {
        // In background mode accountKey comes from AppConfig.pendingSource, and results are stored
        // rather than shown.
        this.activity = activity;
        this.context = context;
        accountKey = AppConfig.getInstance().pendingSource;
        userInitiated = false;
        // Each call builds a new client. restorePurchases, savePurchaseRecord or the fallback in
        // connectAndRestore closes it when done.
        connectAndRestore();
    }

    /**
     * 결제 화면 모드로 초기화하고 구독 내역을 조회 (결과를 Dialog 로 표시).
     */
    public void initForPurchase(Activity activity, Context context, String pendingSource) {
        this.activity = activity;
        this.context = context;
        // The caller supplies the key prefix. verifySignature replaces it with
        // AppConfig.pendingSource only when the prefix is shorter than 36 characters.
        this.accountKey = pendingSource;
        userInitiated = true;
        // This path leaves the connection open after processing, so purchaseSubscription can reuse
        // the client when isReady is true.
        connectAndProcessPurchases();
    }

    /**
     * Google Play 정기결제 관리 페이지 주소.
     */
    static String subscriptionSettingsUrl(Context context) {
        // Builds the Play Store subscription management link from SUBSCRIPTION_ID and this app's
        // package name.
        return String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", SUBSCRIPTION_ID, context.getPackageName());
    }

    /**
     * Google Play 정기결제 관리 페이지 열기.
     */
    public void openSubscriptionSettings() {
        String subsUrl = subscriptionSettingsUrl(context);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(subsUrl));
        // The ACTION_VIEW intent opens the link in whichever installed app handles it.
        activity.startActivity(intent);
    }

    /**
     * BillingClient 연결 후 보유 구독을 조회해 processPurchases() 로 처리.
     * 보유 구독이 없거나 연결에 실패하면 구독 상태를 false 로 표시.
     */
    public void connectAndProcessPurchases() {
        // 보류 결제 허용, 구매 결과 리스너 설정 후 연결
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        // The Billing Library requires enablePendingPurchases before build. setListener(this)
        // sends purchase results to onPurchasesUpdated.
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingResult.getResponseCode();
                // On a setup failure or an empty purchase list, the status is shown as not
                // subscribed. The client is kept in either case.
                if (billingResult.getResponseCode() == 0) {
                    List<Purchase> purchases = billingClient.queryPurchases("subs").getPurchasesList();
                    if (purchases != null && purchases.size() > 0) {
                        processPurchases(purchases);
                        return;
                    }
                }
                updateSubscriptionStatus(false);
            }

            // Disconnects are not handled here. The next purchaseSubscription call builds a new
            // client when isReady reports false.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * BillingClient 연결 후 보유 구독을 조회해 restorePurchases() 로 처리.
     * 보유 구독이 없거나 연결에 실패하면 handleExpiredSubscription() 후 연결 해제.
     */
    public void connectAndRestore() {
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingResult.getResponseCode();
                // Unlike connectAndProcessPurchases, a setup failure or empty list goes through
                // handleExpiredSubscription, so server grace can keep access.
                if (billingResult.getResponseCode() == 0) {
                    List<Purchase> purchases = billingClient.queryPurchases("subs").getPurchasesList();
                    if (purchases != null && purchases.size() > 0) {
                        restorePurchases(purchases);
                        return;
                    }
                }
                // Runs before resetBilling so the history query inside handleExpiredSubscription
                // still has a client to use.
                handleExpiredSubscription();
                resetBilling();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * 구독 구매 시작.
     *
     * BillingClient 가 준비되어 있으면 바로 launchPurchaseFlow() 를 호출하고,
     * 아니면 새로 연결한 뒤 성공 시 호출한다.
     */
    public void purchaseSubscription() {
        // billingClient must have been set by an init method and not cleared by resetBilling or
        // disconnectBilling, because isReady is called on it directly.
        if (billingClient.isReady()) {
            launchPurchaseFlow();
        } else {
            // A client that is not ready is replaced by a new one. A setup result other than OK
            // ends silently, with no message to the user.
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            builder.enablePendingPurchases();
            builder.setListener(this);
            billingClient = builder.build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        launchPurchaseFlow();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * 확인된 구매의 서버 기록 갱신.
     *
     * order_id 로 기존 기록을 찾아
     * - 없으면 새 기록을 저장하고 store_heart_auto / store_pay_cash 를 증가시키고,
     * - 있으면 만료일(+10시간)이 지났을 때 만료일을 1개월 연장한다.
     * 처리 후 구독 상태를 true 로 설정하고 BillingClient 연결을 해제한다.
     *
     * @param data_purchase 구매 데이터 JSON 문자열
     * @param data_signature 구매 데이터 서명값
     */
    public void savePurchaseRecord(final String data_purchase, final String data_signature) {
        try {
            JSONObject object = null;
            // Uses the same JSON presence checks as acknowledgeListener. A missing key or parse
            // error is printed and nothing else happens, so the billing client stays open.
            object = new JSONObject(data_purchase);
            object.getString("productId");
            final String order_id = object.getString("orderId");
            final String purchaseTime = object.getString("purchaseTime");
            // purchaseState is kept because it, not a response code, becomes data_code of a new
            // record.
            final String purchaseState = object.getString("purchaseState");
            object.getString("purchaseToken");
            object.getString("packageName");

            // order_id 로 기존 구매 기록 조회
            ParseQuery<ParseObject> finder = ParseQuery.getQuery(AppConfig.getInstance().subtitle);
            finder.selectKeys(Arrays.asList("username", "order_id", "force_value", "expire_date", "is_send_heart", "updatedAt"));
            finder.whereEqualTo("order_id", order_id);
            finder.orderByDescending("updatedAt");
            finder.setLimit(1);
            finder.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        ParseUser user = ParseUser.getCurrentUser();

                        // Ownership is checked the same way as in acknowledgeListener. A mismatch
                        // returns before resetBilling runs.
                        if (objects.size() > 0) {
                            ParseObject purchaseClient = objects.get(0);
                            String _username = user.getUsername();
                            String username = purchaseClient.getString("username");

                            if (!_username.equals(username)) {
                                // 다른 아이디로 구매된 기록
                                if (!userInitiated) {
                                    AppConfig.getInstance().sessionToken = String.format("확인");
                                    AppConfig.getInstance().sessionId = String.format("현재 아이디:%s\n구매 아이디:%s\n\n월간 패키지는 구매한 아이디로만 사용이 가능합니다.\n\n문의:help@support.example", _username, username, username);
                                } else {
                                    String message = String.format("현재 아이디:%s\n구매 아이디:%s\n\n월간 패키지는 구매한 아이디로만 사용이 가능합니다.\n\n문의:help@support.example", _username, username, username);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.setMessage(message);
                                    AppConfig.getInstance().showDialogSafely(activity, builder);
                                }
                                AppConfig.getInstance().setGenderLimits(false);
                                return;
                            }

                            Date expireDate = null;
                            try {
                                expireDate = purchaseClient.getDate("expire_date");
                            } catch (Exception e1) {
                            }

                            // The record's expiry is compared with AppConfig.getLatestUpdate. If
                            // either value is missing, nothing is extended, but the user is still
                            // marked subscribed below.
                            Date latestUpdate = AppConfig.getInstance().getLatestUpdate();
                            if (expireDate != null && latestUpdate != null) {
                                Calendar c1 = Calendar.getInstance();
                                c1.setTime(latestUpdate);
                                Calendar c2 = Calendar.getInstance();
                                c2.setTime(expireDate);
                                // Extension happens only when expiry plus 10 hours is not after
                                // the reference time. Example: expiry 12:00 with reference 21:00
                                // gives 22:00, still after, so nothing changes; a reference of
                                // 23:00 triggers the extension.
                                c2.add(Calendar.HOUR, 10); // 만료일 + 10시간

                                if (!c2.after(c1)) {
                                    // 만료된 기록 — 기존 만료일에서 1개월 연장
                                    Calendar cal = Calendar.getInstance();
                                    // The new expiry is one month after the old expiry, not after
                                    // the current time, so the billing day stays the same even
                                    // when a renewal is recorded late.
                                    cal.setTime(new Date(expireDate.getTime()));
                                    cal.add(Calendar.MONTH, 1);

                                    purchaseClient.put("expire_date", cal.getTime());
                                    purchaseClient.put("real_buy_date", latestUpdate);
                                    purchaseClient.put("error_count", 0);

                                    try {
                                        // pay_cash is written as the user's value plus 17, so the
                                        // record matches the user's counter after the increment
                                        // below.
                                        purchaseClient.put("pay_cash", user.getInt("store_pay_cash") + 17);
                                        purchaseClient.save();

                                        // Each recorded renewal credits 1000 store_heart_auto and
                                        // 17 store_pay_cash. This path has no first-payment bonus
                                        // and shows no dialog.
                                        user.increment("store_heart_auto", 1000);
                                        user.increment("store_pay_cash", 17);
                                        user.saveInBackground();
                                        AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, false, false, false, false, false, 17, activity);
                                    } catch (ParseException e1) {
                                        e1.printStackTrace();
                                        return;
                                    }
                                }
                            }
                        } else {
                            // 신규 구매 기록 생성 (하트 지급 완료로 표시)
                            ParseObject purchaseClient = new ParseObject(AppConfig.getInstance().subtitle);
                            purchaseClient.put("username", user.getUsername());
                            purchaseClient.put("email", user.getEmail());
                            purchaseClient.put("force_value", 0);
                            purchaseClient.put("error_count", 0);
                            // is_send_heart starts true because hearts are credited directly below
                            // instead of through grantHeartReward.
                            purchaseClient.put("is_send_heart", true);

                            int payCash = user.getInt("store_pay_cash");
                            int storeHeart = user.getInt("store_heart_auto");
                            purchaseClient.put("pay_cash", payCash);
                            purchaseClient.put("heart_total", storeHeart);

                            purchaseClient.put("order_id", order_id);
                            long buyDatetime = Long.parseLong(purchaseTime);
                            Date buyDate = new Date(buyDatetime);
                            purchaseClient.put("buy_date", buyDate);
                            purchaseClient.put("real_buy_date", AppConfig.getInstance().getLatestUpdate());
                            Calendar calWoo = Calendar.getInstance();
                            calWoo.setTime(buyDate);
                            calWoo.add(Calendar.MONTH, 1); // 구매일 + 1개월
                            purchaseClient.put("expire_date", calWoo.getTime());
                            // data_code holds the purchase state parsed as a long, whereas the
                            // acknowledge path stores the response code there.
                            purchaseClient.put("data_code", Long.parseLong(purchaseState));
                            purchaseClient.put("data_purchase", data_purchase);
                            purchaseClient.put("data_signature", data_signature);

                            String pendingText = AppConfig.getInstance().getAdvertisingId();
                            if (pendingText != null && pendingText.length() > 10) {
                                purchaseClient.put("uuid", pendingText);
                            }

                            try {
                                // The record is saved first, and the user's counters change only
                                // if that save succeeds, so a failed save credits nothing.
                                purchaseClient.save();
                                user.increment("store_heart_auto", 1000);
                                user.increment("store_pay_cash", 17);
                                user.saveInBackground();
                                AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, false, false, false, false, false, 17, activity);
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                                return;
                            }
                        }
                        // Reached when the ownership check passed and no save failed, including
                        // when an existing record was still within its expiry window.
                        markSubscribed();
                    }

                    // Releases the billing client after success and after a query error; the early
                    // returns above skip this call.
                    resetBilling();
                }
            });

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 스토어에서 구독을 확인하지 못했을 때의 처리.
     *
     * 서버 기록상 아직 유효하면 error_count 가 101 미만인 동안 증가시키며 구독 상태를 유지하고,
     * 그 이상이면 구독 상태를 해제한다.
     * 유효하지 않으면 구독 상태를 해제하고, 로컬 카운트가 10 미만일 때만 구매 이력을 조회한다.
     */
    public void handleExpiredSubscription() {

        // Server-side grace: while the record is valid, each call raises error_count by one and
        // keeps access. Example: counts 0 through 100 each increment and keep access, so 101 calls
        // are tolerated; at 101 access is switched off.
        if (isSubscriptionActive()) {
            if (AppConfig.getInstance().rootObject.getInt("error_count") < 101) {
                AppConfig.getInstance().rootObject.increment("error_count");
                AppConfig.getInstance().rootObject.saveInBackground();
                AppConfig.getInstance().setGenderLimits(true);
            } else {
                AppConfig.getInstance().setGenderLimits(false);
            }

            // In the valid branch the history query runs on every call, whatever the error count.
            refreshPurchaseHistory();
        } else {
            AppConfig.getInstance().setGenderLimits(false);

            // A local counter, whose preferences file and key are both named
            // Auto_Renew_Expire_Cnt, limits history queries on the expired path. Values 0 to 9
            // query and add one, so queries stop once the counter reaches 10.
            SharedPreferences pref = context.getSharedPreferences("Auto_Renew_Expire_Cnt", Activity.MODE_PRIVATE);
            int g_isOk = pref.getInt("Auto_Renew_Expire_Cnt", 0);
            if (g_isOk < 10) {
                refreshPurchaseHistory();
                SharedPreferences preferences = context.getSharedPreferences("Auto_Renew_Expire_Cnt", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("Auto_Renew_Expire_Cnt", g_isOk + 1);
                // commit writes synchronously, so the new count is stored before the method
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * 구독("subs") 구매 이력 조회.
     */
    public void refreshPurchaseHistory() {
        try {
            // Needs a billingClient. When the field is null, the call throws and the exception is
            // swallowed, so nothing happens.
            billingClient.queryPurchaseHistoryAsync("subs", new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
                    if (billingResult.getResponseCode() == 0 && records != null) {
                        for (PurchaseHistoryRecord record : records) {
                            record.getPurchaseToken();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // 예외는 무시
        }
    }

    /**
     * Closes and clears the client without touching AppConfig.cacheHelper. An init method must run
     * again before any further billing call.
     */
    public void disconnectBilling() {
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    /**
     * BillingClient 연결 해제 및 AppConfig.cacheHelper 초기화.
     */
    public void resetBilling() {
        // Works like disconnectBilling but also clears AppConfig.cacheHelper.
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
        if (AppConfig.getInstance().cacheHelper != null) {
            AppConfig.getInstance().cacheHelper = null;
        }
    }

    /**
     * 구독 보상 하트 지급.
     *
     * is_send_heart 가 false 인 기록만 처리하고 true 로 표시한다.
     * store_pay_cash 가 0 이면 첫 결제로 보고 하트 100개를 추가 지급한다.
     * 모든 경우 store_heart_auto +1000, store_pay_cash +17 을 적용한다.
     */
    public void grantHeartReward(ParseObject purchaseObject) {
        // Does nothing for a null or unfetched object. Records returned by a query or saved just
        // before this call pass the check.
        if (purchaseObject == null || purchaseObject.isDataAvailable() == false) {
            return;
        } else {

            // is_send_heart prevents a second credit for the same record. It is set and saved
            // before the user's counters change.
            if (purchaseObject.getBoolean("is_send_heart") == false) {

                String order_id = purchaseObject.getString("order_id");
                // A record without an order_id credits nothing and keeps is_send_heart false.
                if (order_id == null) {
                    return;
                }
                ParseUser user = ParseUser.getCurrentUser();
                user.getString("order_id");
                int payCash = user.getInt("store_pay_cash");

                // 중복 지급 방지
                purchaseObject.put("is_send_heart", true);
                purchaseObject.saveInBackground();
                String message;
                // A store_pay_cash of 0 marks the first payment. Example: payCash 0 adds 100 to
                // store_heart and store_heart_cash on top of the usual 1000 store_heart_auto and
                // 17 store_pay_cash; payCash 17 adds only the 1000 and 17.
                if (payCash == 0) {
                    // 첫 결제 — 하트 100개 추가 지급
                    user.increment("store_heart_cash", 100);
                    user.increment("store_heart", 100);

                    message = String.format("월간 패키지 구매가 완료 되었습니다!\n\n그리고 첫결제 하트 %d개가 즉시 지급 되었습니다.\n\n지금부터 월간 패키지 혜택이 적용됩니다.", 100);
                    AppConfig.getInstance().logPurchaseDelayed("월간패키지 (첫 결제)", "", -100, 1);
                } else {
                    message = String.format("월간 패키지 구매가 완료 되었습니다!\n\n지금부터 월간 패키지 혜택이 적용됩니다.");
                    AppConfig.getInstance().logPurchaseDelayed("월간패키지", "", 0, 1);
                }
                user.increment("store_heart_auto", 1000);
                user.increment("store_pay_cash", 17);
                // Copies the order id onto the user alongside the counters, and all of it is saved
                // in one background save.
                user.put("order_id", order_id);
                user.saveInBackground();

                // 결제 화면에서 시작한 경우에만 완료 Dialog 표시
                if (userInitiated) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    String ggold = String.format("구독완료");
                    builder.setCancelable(false);
                    builder.setTitle(ggold);
                    builder.setMessage(message);
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                }
                AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, false, false, false, false, false, 17, activity);
            }
        }
    }

    /**
     * 구독 상태를 true 로 설정.
     */
    public void markSubscribed() {
        // Unlike updateSubscriptionStatus, it changes only AppConfig and leaves the store label
        // alone, so it does not depend on the type of context.
        AppConfig.getInstance().setGenderLimits(true);
    }
}
