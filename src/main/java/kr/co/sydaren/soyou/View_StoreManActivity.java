/*
 * Runs an in-app heart store: it loads three products from the Parse "_Product" table, sets event
 * flags and button images from the current user's "store_pay_cash" and "pf_gender", then connects
 * to Google Play Billing. A purchase runs through the button click, showPurchaseConfirm,
 * launchBillingFlow, onPurchasesUpdated, handlePurchase (signature check and consume),
 * onConsumeResponse (duplicate-receipt lookup), saveOrderToServer and completeHeartPurchase, which
 * credits the hearts. These steps share state through productList, selectedProduct, purchaseData,
 * purchaseSignature, savedOrder and the two event flags, so each step relies on the previous one
 * having set them. Most failure paths show a non-cancelable dialog whose button finishes the
 * activity.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class View_StoreManActivity extends Activity implements View.OnClickListener, PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Both are set to this activity in onCreate; activity goes to the AppConfig dialog helpers and
     * to launchBillingFlow, and context goes to the BillingClient builder.
     */
    private Activity activity;
    private Context context;

    ImageButton backButton;
    private ProgressDialog progressDialog;

    ImageButton heartButtonBase;
    ImageButton heartButtonBonus;
    ImageButton heartButtonPremium;

    ImageButton autoRenewButton;
    ImageButton freeStoreButton;

    TextView cashLabel;

    //ctrl_store_big_event_img
    ImageView bigEventImage;
    /**
     * Set in onCreate before any purchase can start, and read by getHeartBonus, getTotalHearts and
     * showPurchaseConfirm, so all three compute the same bonus.
     */
    boolean onePlusEvent;
    boolean firstPaymentEvent;

    /**
     * Created in startBillingConnection only after the product query succeeds. It is null before
     * that and again after onDestroy.
     */
    private BillingClient billingClient;
    /**
     * Filled by the callback in queryProductDetails; launchBillingFlow does nothing while it is
     * still null.
     */
    private List<SkuDetails> skuDetailsList;
    private String logTag = "Billing";

    /**
     * Holds one map per product, keyed "object_id" to the ParseObject, sorted by ascending
     * "order". Slot 0, 1 and 2 back buttons new04, new05 and new06, and several methods read
     * exactly slots 0 to 2.
     */
    public ArrayList<HashMap<String, Object>> productList;

    /**
     * The order row re-read from the server in saveOrderToServer; completeHeartPurchase verifies
     * its stored receipt and then marks it as paid out.
     */
    ParseObject savedOrder;

    /**
     * Set by onClick and overwritten in handlePurchase from the purchased SKU. Every heart and
     * price calculation reads it.
     */
    ParseObject selectedProduct;

    /**
     * Original JSON and signature of the last purchase that passed verification in handlePurchase.
     * saveOrderToServer writes them into the order, and onConsumeResponse goes to the server only
     * when the signature is longer than 10 characters.
     */
    String purchaseData;
    String purchaseSignature;

    /**
     * Collects the lowercased productIdentifier of slots 0 to 2 and asks Play for their in-app SKU
     * details. On a non-OK code or a null list it shows a dialog that finishes the activity;
     * otherwise it stores the list for launchBillingFlow.
     */
    private void queryProductDetails() {
        int i;
        ArrayList<String> skuList = new ArrayList<>();

        for (i = 0; i <= 2; i++) {
            HashMap<String, Object> temp = productList.get(i);
            if (temp == null) { continue;}

            ParseObject pObject = (ParseObject) temp.get("object_id");
            // Lowercased because launchBillingFlow lowercases the requested id and compares it to
            // getSku with exact equals.
            skuList.add(pObject.getString("productIdentifier").toLowerCase());
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            // Runs when Play answers. Both error branches return before the field is set, so
            // skuDetailsList stays null and no purchase flow can launch.
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int i;
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    String adMsg = String.format("(인앱) 상품 정보를 가지고 오던 중 오류가 발생했습니다.\n오류코드: %d", billingResult.getResponseCode());
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                    alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which_neg) {
                            dialog.dismiss();

                            View_StoreManActivity.this.finish();
                        }
                    });

                    alert_confirm.setCancelable(false);
                    alert_confirm.setMessage(adMsg);

                    AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
                    return;
                }

                if (skuDetailsList == null) {
                    String adMsg = String.format("(인앱) 상품 정보가 존재하지 않습니다.");
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                    alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which_neg) {
                            dialog.dismiss();

                            View_StoreManActivity.this.finish();
                        }
                    });

                    alert_confirm.setCancelable(false);
                    alert_confirm.setMessage(adMsg);

                    AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
                    return;
                }

                Log.d(logTag, "(인앱) 응답 받은 데이터 숫자: " + skuDetailsList.size());

                for(i=0;i<skuDetailsList.size();i++) {
                    SkuDetails def = skuDetailsList.get(i);

                    Log.d(logTag, def.getSku() +": " + def.getTitle() + ", " + def.getPrice());
                    Log.d(logTag, def.getDescription());
                }

                // The callback parameter shadows the field, so the qualified name is needed to
                // store the list on the activity.
                View_StoreManActivity.this.skuDetailsList = skuDetailsList;
            }
        });
    }

    /**
     * Builds the verification key from the "encode" strings of slots 2, 1 and 0, in that reverse
     * order, followed by a fixed tail. It passes the key, the signed JSON and the signature to
     * PurchaseSecurity.verifyPurchase. Any exception, such as a missing product slot, makes it
     * return false.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature) {
        try {
            int i;
            String keyFull = "";

            // The reverse slot order must match the one used in completeHeartPurchase and in the
            // auto-renew branch of onClick, or the assembled key differs.
            for (i = 2; i >= 0; i--) {
                HashMap<String, Object> temp = productList.get(i);
                if (temp == null) { continue;}

                ParseObject pObject = (ParseObject) temp.get("object_id");
                keyFull += pObject.getString("encode");
            }

            keyFull += "CgKCAQEAkXp8mlJ0D9Lupxf2C7KOsGBvHSZWXRXmFqdGyRXat7e0KzFhNX0OcKziPt/kxJ0pgmOLWIAdkGQxv/PxFNXCDdOKbbfawZDFhYqzxc0F/IFjpFzTNpMuPTYHfdQxwIh9fVP+O2xIzv3JVnr/AkxyHd4a+BczG7ZdUH/zwAptttcwJQCrA9NXp6pUq5ydGK0B6sfTqVT+23fLQoJty+UuiiCZaAwP4gq8LCuaYJ4tp/cSiNqQ38b+/DsOvrdv8mt0eFEvphCQlG15Xc76f2w5ZDfeC6OX9XL2DMCfNTJI27z2Z63RWCpAPb3a3MVm12ofaAH57vWEVzVDl57D2QWqawIDAQAB";

            boolean bSucess = PurchaseSecurity.verifyPurchase(keyFull, signedData, signature);

            return bSucess;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Forwards its three arguments unchanged to PurchaseSecurity.verifyPurchase, so the caller
     * must pass the full key first; completeHeartPurchase does this. Any exception gives false.
     */
    private boolean verifySignedData(String signedData, String signature, String dataSignature) {
        try {

            int i;
            String keyFull = "";

            for (i = 2; i >= 0; i--) {
                HashMap<String, Object> temp = productList.get(i);
                if (temp == null) { continue;}

                ParseObject pObject = (ParseObject) temp.get("object_id");
                keyFull += pObject.getString("encode");
            }

            boolean bSucess = PurchaseSecurity.verifyPurchase(signedData, signature, dataSignature);

            return bSucess;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Billing listener registered in startBillingConnection. On OK with a non-null list it hands
     * each purchase to handlePurchase. User cancellation, ITEM_NOT_OWNED and every other code show
     * a dialog that finishes the activity, and the ITEM_NOT_OWNED dialog tells the user to clear
     * the Play Store cache.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {

            Log.d(logTag, "결제에 성공했으며, 아래에 구매한 상품들이 나열됨");

            for (Purchase purchase : purchases) {
                // Logs the whole list on every iteration, not just the current purchase.
                Log.e(logTag, "purchases: " + purchases);

                handlePurchase(purchase);
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.

            String alertMessage = String.format("사용자에 의해 결제가 취소 되었습니다.");

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setMessage(alertMessage);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            String alertMessage = String.format("환경설정 -> 애플리케이션 -> [GooglePlay스토어] -> 저장공간\n\n" +
                    "에 들어가셔서 [캐시 삭제]를 클릭해 주세요.");

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("오류", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setMessage(alertMessage);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

        } else {
            // Handle any other error codes.
            Log.d(logTag, "결제가 취소 되었습니다. 종료코드: " + billingResult.getResponseCode());

            String alertMessage = String.format("결제가 취소 되었습니다. 종료코드: %d", billingResult.getResponseCode());
            // Code 7 gets a message telling the user that an unconsumed item exists and to restart
            // the app; every other code gets the generic text with the code appended.
            if (billingResult.getResponseCode() == 7) {
                alertMessage = String.format("소모되지 않은 인앱 상품이 존재합니다.\n\n어플을 종료 후 다시 실행해 보세요.\n\n종료코드: %d", billingResult.getResponseCode());
            }

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setMessage(alertMessage);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        }
    }

    /**
     * Called after consumeAsync in handlePurchase. If the consume succeeded and a signature was
     * saved, it looks for an order with the same data_signature that already has is_send_heart
     * true. With no such order the chain continues to saveOrderToServer; with one, nothing is
     * credited again. A failed consume shows a dialog that finishes the activity.
     */
    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        // Check the result of the consume operation and act accordingly
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(logTag, "상품을 성공적으로 소모하였습니다. 소모된 상품 => " + purchaseToken);

            if (purchaseSignature != null
                    && purchaseSignature.length() > 10) {
                // 정상적으로 소모가 되었으며 영수증의 DataSignature 가 확인되었음.

                // 같은 영수증으로 이미 하트가 지급된 주문이 서버에 있는지 확인
                ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().countryName);
                // Only one field is fetched because the callback uses just whether a row exists.
                query.selectKeys(Arrays.asList("user_nickname"));
                query.whereEqualTo("data_signature", purchaseSignature);
                query.whereEqualTo("is_send_heart", true);
                query.setLimit(1);
                // A query error and a found duplicate both fall through to showProgress(false)
                // without crediting.
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> userList, ParseException e) {
                        if (e == null) {
                            if (userList.size() == 0) {
                                // 아직 서버에 등록도 안되어 있는 상태의 결제 건임
                                // 구매 성공시 성공페이지 호출되면서 영수증 정보 가지고 같은 테이블에 등록하고 하트 장전시켜주자.
                                saveOrderToServer(result, purchaseToken);
                                // Returns before showProgress(false) because saveOrderToServer and
                                // completeHeartPurchase close the progress dialog at the end of
                                // their own chain.
                                return;
                            } else {
                                String pUsername = userList.get(0).getString("user_nickname");
                                // 이미 결제 성공한 기록이 있는 경우이므로 아무것도 안하고 그냥 무시함.
                            }
                        }

                        // 별 다른 처리가 필요 없는 상태이므로 프로그레스 끄고 나머지는 무시한다.
                        showProgress(false);
                    }
                });

                // Skips the trailing showProgress(false), which the query callback handles. A
                // successful consume with a signature of 10 characters or fewer reaches that
                // trailing call instead and credits nothing.
                return;
            }
        } else {
            // Handle the error of consuming the purchase.
            Log.d(logTag, "상품 소모에 실패하였습니다. 오류코드 (" + result.getResponseCode() + "), 대상 상품 코드: " + purchaseToken);

            String alertMessage = String.format("상품 소모에 실패하였습니다.\n\n오류코드 : %d\n\n문제가 지속되는 경우 support@app.example으로 이메일을 주시기 바랍니다.", result.getResponseCode());

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setMessage(alertMessage);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        }

        // 별 다른 처리가 필요 없는 상태이므로 프로그레스 끄고 나머지는 무시한다.
        showProgress(false);
    }

    /**
     * Expects selectedProduct to be set by onClick and billingClient to exist. When the client is
     * ready it opens the confirmation for the lowercased productIdentifier; otherwise it shows
     * err_6234 and finishes.
     */
    public void startPurchase()
    {
        // 구글 플레이 서비스가 초기화 되어 있나?
        if (billingClient.isReady()) {
            // 접속중이라면 바로 구매 진행
            String titleString = this.selectedProduct.getString("productIdentifier");

            // 이미 주문한 목록이 있는지 확인한다. 있으면 무조건 완료 처리되어야 한다.
            showPurchaseConfirm(titleString.toLowerCase());

        } else {
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setMessage("상점에 오류가 발생하였습니다. (err_6234)");

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        }
    }

    // 기본 지급 하트 수량 구해주고
    public int getHeartBase() {
        // Base hearts come straight from the product's "heart_base" field with no adjustment.
        int pHeartBase = this.selectedProduct.getInt("heart_base");

        return pHeartBase;
    }

    // 보너스 하트 수량 구해주고
    public int getHeartBonus() {
        // Returns the bonus as recorded in the order and shown to the user. A premium user
        // (store_pay_cash at least 100, or pf_gender 2) gets twice the base for bases 130 and 330
        // and 80 for any other base. A regular user gets the base again during the 1+1 event, and
        // otherwise gets heart_bonus. The first-payment event adds 100 on top. Example: a
        // pf_gender 2 user with store_pay_cash 0 buying base 130 gets 260 + 100 = 360.
        int pHeartBonus = this.selectedProduct.getInt("heart_bonus");

        // 실제 지급 될 보너스 하트와 뷰에 디스플레이 시킬 값을 다르게 뿌려줘야 할때
        int pHeartBase = getHeartBase();
        int pHeartBonusReal = pHeartBonus;

        ParseObject pUser = ParseUser.getCurrentUser();
        int curPayCash = pUser.getInt("store_pay_cash");
        int pf_gender = pUser.getInt("pf_gender");

        if (curPayCash >= 100
                || pf_gender == 2) {
            // 프리미엄 유저에 대한 디스플레이 부분만 조작
            if (pHeartBase == 130) {
                pHeartBonusReal = 2 * 130;
            } else if (pHeartBase == 330) {
                pHeartBonusReal = 2 * 330;
            } else {
                pHeartBonusReal = 80;
            }

        } else {
            // 일반 유저에 대한 부분 -> 1+1 이벤트때문에 여기에서 분기
            if (onePlusEvent) {  // 1+1 이벤트일 때 bonus 값이 다르게 셋팅되어야하기 때문
                pHeartBonusReal = pHeartBase;
            }
        }

        // 첫결제 이벤트때문에 여기에서 분기
        if (firstPaymentEvent) {
            pHeartBonusReal = pHeartBonusReal + 100;
        }

        return pHeartBonusReal;
    }

    /**
     * Uses the same branches as getHeartBonus, so the result always equals getHeartBase() plus
     * getHeartBonus() when the flags and user fields do not change between calls. Example: a
     * regular user in the 1+1 event with store_pay_cash 0 buying base 40 gets 40 + 40 + 100 = 180.
     */
    public int getTotalHearts() {
        int pTotalHearts = 0;

        ParseObject pUser = ParseUser.getCurrentUser();

        // 기본 지급 하트 수량 구해주고
        int pHeartBase = this.selectedProduct.getInt("heart_base");

        // 보너스 하트 수량 구해주고
        int pHeartBonus = this.selectedProduct.getInt("heart_bonus");

        // 프리미엄 유저라면 보너스 하트 지급 -> 이전에 결제한 이력이 100원 이상이면
        int curPayCash = pUser.getInt("store_pay_cash");
        int pf_gender = pUser.getInt("pf_gender");

        // Premium status ignores onePlusEvent, so a user with store_pay_cash 100, who also
        // qualifies for 1+1 in onCreate, still gets the premium bonus here.
        if (curPayCash >= 100
                || pf_gender == 2) {

            if (pHeartBase == 130) {
                pHeartBonus = 2 * 130;
            } else if (pHeartBase == 330) {
                pHeartBonus = 2 * 330;
            } else {
                pHeartBonus = 80;
            }

            // 프리미엄인 경우는 1+1이벤트와 상관없이 프리미엄 보너스가 주어짐
            pTotalHearts = pHeartBase + pHeartBonus;

        } else {
            // 일반 유저에 대한 부분 -> 1+1 이벤트때문에 여기에서 분기
            if (onePlusEvent) {
                // 기본 하트의 2배를 주면 된다.
                pTotalHearts = pHeartBase + pHeartBase;

            } else {
                // 기본 하트와 보너스 하트를 더해서 지급
                pTotalHearts = pHeartBase + pHeartBonus;
            }
        }

        // 첫결제 이벤트때문에 여기에서 분기
        if (firstPaymentEvent) {
            // 100을 더 지급한다.
            pTotalHearts = pTotalHearts + 100;
        }

        return pTotalHearts;
    }

    /**
     * The value added to store_pay_cash after a purchase. onCreate displays store_pay_cash
     * multiplied by 1000 as won, so this field is on that same scale.
     */
    public int getPayCash() {
        // 결제 금액 (원화 가격)
        int pay_cash = this.selectedProduct.getInt("pay_cash");

        return pay_cash;
    }

    /**
     * Each heart button selects product slot 0, 1 or 2 and starts the purchase. A missing slot map
     * ends the click silently.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ctrl_btn_store_new04) {
            HashMap<String, Object> temp = productList.get(0);
            if (temp == null) { return;}

            this.selectedProduct = (ParseObject) temp.get("object_id");

            startPurchase();

        } else if (v.getId() == R.id.ctrl_btn_store_new05) {
            HashMap<String, Object> temp = productList.get(1);
            if (temp == null) { return;}

            this.selectedProduct = (ParseObject) temp.get("object_id");

            startPurchase();

        } else if (v.getId() == R.id.ctrl_btn_store_new06) {
            HashMap<String, Object> temp = productList.get(2);
            if (temp == null) { return;}

            this.selectedProduct = (ParseObject) temp.get("object_id");

            startPurchase();

        } else if (v.getId() == R.id.ctrl_btn_store_auto_01) {
            // Joins the "encode" strings of slots 2, 1 and 0, the same reverse order used for the
            // verification key, and passes them to the renewal screen as "encodeString" before
            // closing this store.
            String temp = "";

            HashMap<String, Object> temp1 = productList.get(2);
            if (temp1 != null) {
                temp += ((ParseObject) temp1.get("object_id")).getString("encode");
            }
            temp1 = productList.get(1);
            if (temp1 != null) {
                temp += ((ParseObject) temp1.get("object_id")).getString("encode");
            }
            temp1 = productList.get(0);
            if (temp1 != null) {
                temp += ((ParseObject) temp1.get("object_id")).getString("encode");
            }

            Intent iCaller = new Intent(this, View_StoreRenewActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("encodeString", temp);
            iCaller.putExtras(bundle);

            startActivity(iCaller);

            finish();

        } else if (v.getId() == R.id.ctrl_btn_freestore) {
            // The free store opens only while AppConfig.isSaving is true; otherwise an
            // informational dialog is shown and the store stays open.
            if (!AppConfig.getInstance().isSaving) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which_neg) {
                        dialog.dismiss();
                    }
                });

                alert_confirm.setCancelable(false);
                alert_confirm.setMessage("무료상점은 현재 이용이 불가합니다.\n\n불편을 드려 죄송합니다.");

                AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

                return;
            }

            Intent iCaller = new Intent(this, View_FreeStoreActivity.class);

            Bundle bundle = new Bundle();
            bundle.putInt("iPopupType", 2);
            iCaller.putExtras(bundle);

            this.startActivity(iCaller);

            // Passing 0 for both animations turns off the transition into the free store.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_store_man);

        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255,170,170));
        activity = this;

        context = this;

        heartButtonBase = (ImageButton)findViewById(R.id.ctrl_btn_store_new04);
        heartButtonBase.setOnClickListener(this);
        heartButtonBonus = (ImageButton)findViewById(R.id.ctrl_btn_store_new05);
        heartButtonBonus.setOnClickListener(this);
        heartButtonPremium = (ImageButton)findViewById(R.id.ctrl_btn_store_new06);
        heartButtonPremium.setOnClickListener(this);

        autoRenewButton = (ImageButton)findViewById(R.id.ctrl_btn_store_auto_01);
        autoRenewButton.setOnClickListener(this);

        freeStoreButton = (ImageButton)findViewById(R.id.ctrl_btn_freestore);
        freeStoreButton.setOnClickListener(this);

        backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // parse
        ParseObject pUser = ParseUser.getCurrentUser();

        cashLabel = (TextView) findViewById(R.id.ctrl_lb_cash);
        bigEventImage = (ImageView) findViewById(R.id.ctrl_store_big_event_img);

        // Shows the accumulated spend in won; for example, a store_pay_cash of 59 reads "59,000
        // 원". The premium branch below may replace this text.
        cashLabel.setText(String.format("%,d 원", pUser.getInt("store_pay_cash") * 1000));

        // The progress dialog stays up until the product query callback runs, on both its success
        // and failure paths.
        showProgress(true);
        this.productList = new ArrayList<HashMap<String, Object>>();

        ParseQuery<ParseObject> findQuery = ParseQuery.getQuery("_Product");
        // Only the products with order 10, 15 and 16 are fetched, and the ascending sort puts them
        // into slots 0, 1 and 2 in that sequence.
        findQuery.whereContainedIn("order", Arrays.asList(10, 15, 16));
        findQuery.orderByAscending("order");
        findQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> oArray, ParseException e) {
                if (e == null) {
                    // The query was successful.
                    View_StoreManActivity.this.productList.clear();

                    // An empty result starts no billing connection, so no SKU details load and
                    // purchases cannot proceed; the progress dialog is still closed below.
                    if (oArray.size() > 0) {
                        for (ParseObject pObject : oArray) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("object_id", pObject);

                            View_StoreManActivity.this.productList.add(map);
                        }

                        // Billing starts only after productList is filled, because
                        // queryProductDetails and signature verification read product slots as
                        // soon as the connection is up.
                        startBillingConnection();
                    }

                } else {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                    alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which_neg) {
                            dialog.dismiss();

                            View_StoreManActivity.this.finish();
                        }
                    });

                    alert_confirm.setCancelable(false);
                    alert_confirm.setMessage("현재 상점 이용이 불가능 합니다. (err_7252) ");

                    AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

                }

                showProgress(false);

            }
        });

        int curPayCash = pUser.getInt("store_pay_cash");
        int pf_gender = pUser.getInt("pf_gender");

        // 대박 이벤트 안내
        if (AppConfig.getInstance().tableName != null
                && AppConfig.getInstance().tableName.length() > 1
                && pf_gender == 1) {
            bigEventImage.setVisibility(View.VISIBLE);
            if (curPayCash < 100) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which_neg) {
                        dialog.dismiss();
                    }
                });

                alert_confirm.setCancelable(true);
                alert_confirm.setTitle("대박 이벤트");
                alert_confirm.setMessage(AppConfig.getInstance().tableName);

                AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
            }
        } else {
            bigEventImage.setVisibility(View.GONE);
        }

        // 첫결제 이벤트인 경우
        firstPaymentEvent = false;
        // The first-payment bonus applies only when store_pay_cash is exactly 0, meaning no
        // purchase has been recorded yet.
        if (curPayCash == 0) {
            // 주의 사항을 알려준다.
            firstPaymentEvent = true;

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();
                }
            });

            alert_confirm.setCancelable(true);
            alert_confirm.setTitle("첫결제 보너스(하트 100개) 이벤트");
            alert_confirm.setMessage("\n하트를 처음 구입하는 회원님께 결제 금액에 상관없이 보너스 하트 100개를 선물로 드립니다.\n\n" +
                    "예) 5,900원 결제 시 = 하트 140개 지급!\n" +
                    "(기본 40개 + 보너스 100개 추가)\n\n" +
                    "회원님은 모든 상품 첫 결제 시\n무조건 보너스 하트가 지급됩니다.");

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        }

        // 1+1 이벤트인 경우
        onePlusEvent = false;
        // The 1+1 event needs queryText longer than one character and store_pay_cash of at most
        // 100. At exactly 100 the flag is set, but the premium branch in the heart calculations
        // takes over.
        if (AppConfig.getInstance().queryText != null
                && AppConfig.getInstance().queryText.length() > 1
                && curPayCash <= 100) {
            onePlusEvent = true;

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setTitle("1+1 이벤트");
            alert_confirm.setMessage(AppConfig.getInstance().queryText);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        }

        // 이벤트 정보에 따라 디폴트 이미지를 바꾸어주어야함.
        if (curPayCash < 100
                && pf_gender != 2) {
            if (onePlusEvent) {
                heartButtonBase.setImageResource(R.drawable.store_view_btn_heart_oneplus_04);
                heartButtonBonus.setImageResource(R.drawable.store_view_btn_heart_oneplus_05);
                heartButtonPremium.setImageResource(R.drawable.store_view_btn_heart_oneplus_06);
            } else {
                heartButtonBase.setImageResource(R.drawable.store_view_btn_heart_base_04);
                heartButtonBonus.setImageResource(R.drawable.store_view_btn_heart_base_05);
                heartButtonPremium.setImageResource(R.drawable.store_view_btn_heart_base_06);
            }
        } else {
            cashLabel.setText("프리미엄 회원");

            heartButtonBase.setImageResource(R.drawable.store_view_btn_heart_premium_04);
            heartButtonBonus.setImageResource(R.drawable.store_view_btn_heart_premium_05);
            heartButtonPremium.setImageResource(R.drawable.store_view_btn_heart_premium_06);

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();
                }
            });

            alert_confirm.setCancelable(true);
            alert_confirm.setTitle("프리미엄 회원 안내");
            alert_confirm.setMessage("프리미엄 회원은 결제 시 보너스 하트를 최대 200% 받게됩니다.\n\n프리미엄 보너스는 1+1이벤트와 중복이 되지는 않지만 언제든지 보너스 하트를 지급받기 때문에 그 어떤 이벤트보다도 구매 시 받는 하트 보너스가 높습니다.");

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        }
    }

    /**
     * Closes the Play Billing connection and clears the field, so no reference to the client
     * remains after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // BillingClient 컨트롤러가 생성된 상태라면
        if (billingClient != null) {
            // 해당 컨트롤러를 해제해주면 된다.
            billingClient.endConnection();

            billingClient = null;
        }
    }

    /**
     * Purchases of the renewal SKU are ignored here. A PURCHASED item whose signature fails shows
     * e_75205 and finishes without being consumed. A verified one has its receipt stored,
     * selectedProduct re-derived, and a consume request sent with this activity as the listener.
     * PENDING shows a settle-and-restart dialog; any other state does nothing.
     */
    void handlePurchase(Purchase purchase) {
        if ("kr.co.sydaren.attisoyou.renewal01".equals(purchase.getSku())) {
            return;
        }

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            boolean isVerified = verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature());
            if (!isVerified) {
                // Invalid purchase

                // show error to user
                String alertMessage = String.format("오류가 있어 결제에 실패하였습니다.\n" +
                        "문제가 지속될 경우 support@app.example으로 문의 주세요.\n" +
                        "크래커, cydia, 프리덤 등 결제 해킹이 의심되는 경우 범죄 행위로 간주합니다. (e_75205)");

                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which_neg) {
                        dialog.dismiss();

                        View_StoreManActivity.this.finish();
                    }
                });

                alert_confirm.setCancelable(false);
                alert_confirm.setMessage(alertMessage);

                AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

                return;
            }

            // 결제 성공 한 부분은 일단 예비로 저장해 놓자
            purchaseData = purchase.getOriginalJson();
            purchaseSignature = purchase.getSignature();

            //---------------------- 결제성공 체크를 위해 상품을 소모 시켜야 함

            String productId = purchase.getSku();

            // selectedProduct is re-derived from the SKU because the purchase may come from the
            // startup owned-purchase check rather than from a click. With no match, the previous
            // value is kept.
            for (int i = 0; i <= 2; i++) {
                HashMap<String, Object> temp = productList.get(i);
                if (temp == null) { continue;}

                if (productId.equals(((ParseObject) temp.get("object_id")).getString("productIdentifier").toLowerCase())) {
                    this.selectedProduct = (ParseObject) temp.get("object_id");
                }
            }

            // The progress dialog stays open across consume, server lookup, save and crediting;
            // each end of that chain closes it.
            showProgress(true);

            //---------------------- 상품 소모 요청 (결과는 onConsumeResponse 로 전달됨)
            ConsumeParams.Builder params = ConsumeParams.newBuilder();
            params.setPurchaseToken(purchase.getPurchaseToken());

            ConsumeParams consumeParams = params.build();
            billingClient.consumeAsync(consumeParams, this);

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // 대기 중인 구매가 있으면 정산 후 다시 시도하도록 안내

            String alertMessage = String.format("현재 구매 대기중인 거래가 있습니다.\n" +
                    "해당 구매를 정산해 주시고 어플을 재시작 해주시고 상점을 다시 확인해주세요.\n\n" +
                    "정산 완료 후에도 문제가 계속되는 경우에는 support@app.example으로 이메일을 주시기 바랍니다.");

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setMessage(alertMessage);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        }
    }

    /**
     * Builds the client with this activity as the purchase listener and pending purchases enabled,
     * then connects. On a successful setup it requests SKU details and handles the first
     * already-owned PURCHASED item. A failed setup or a later disconnect shows a dialog that
     * finishes the activity, and no reconnect is attempted.
     */
    public void startBillingConnection() {

        // Establish connection to billing client
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(context);

        billingClientBuilder.setListener(this);
        billingClientBuilder.enablePendingPurchases();

        billingClient = billingClientBuilder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(logTag, "구글 결제 서버에 접속을 성공하였습니다.");
                    queryProductDetails();

                    //---------------- 소모되지 않은 구매가 있으면 먼저 처리
                    List<Purchase> purchasesList = billingClient.queryPurchases("inapp").getPurchasesList();

                    for (int i = 0; i < purchasesList.size(); i++) {
                        if (purchasesList.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchasesList.get(i));

                            // Only one owned purchase is handled, because handlePurchase
                            // overwrites the shared receipt fields and selectedProduct that the
                            // rest of the chain reads.
                            return;
                        }
                    }

                } else {
                    String alertMessage = String.format("구글 결제 서버 접속에 실패하였습니다.\n오류코드: %d", billingResult.getResponseCode());

                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                    alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which_neg) {
                            dialog.dismiss();

                            View_StoreManActivity.this.finish();
                        }
                    });

                    alert_confirm.setCancelable(false);
                    alert_confirm.setMessage(alertMessage);

                    AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                String alertMessage = String.format("구글 결제 서버와 접속이 끊어졌습니다.");

                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which_neg) {
                        dialog.dismiss();

                        View_StoreManActivity.this.finish();
                    }
                });

                alert_confirm.setCancelable(false);
                alert_confirm.setMessage(alertMessage);

                AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
            }
        });

    }

    /**
     * Finds the SkuDetails whose SKU equals the lowercased id and opens the Play purchase sheet,
     * whose result arrives in onPurchasesUpdated. It does nothing if the details have not loaded
     * or no SKU matches.
     */
    public void launchBillingFlow(String product) {
        product = product.toLowerCase();

        if (skuDetailsList == null) {
            // 상품 정보를 아직 받지 못했으면 아무것도 하지 않음
            return;
        }

        String inAppProductId = product.toLowerCase();

        SkuDetails findDetail = null;

        for(int i=0;i<skuDetailsList.size();i++) {
            SkuDetails def = skuDetailsList.get(i);
            if (def.getSku().equals(inAppProductId)) {
                findDetail = def;
                break;
            }
        }

        if (findDetail != null) {

            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            params.setSkuDetails(findDetail);

            BillingFlowParams flowParams = params.build();
            billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    /**
     * Re-verifies the receipt stored on the server copy of the order, so crediting depends on what
     * was actually saved. On success it increments store_heart, store_heart_cash and
     * store_pay_cash, logs the purchase, shows the total and marks the order is_send_heart true.
     * On failure it shows e_63205, finishes, and leaves the order unmarked.
     */
    public void completeHeartPurchase() {
        // 서버에 기록된 영수증을 다시 검증한 뒤 하트를 지급한다.
        String purchaseDataString = savedOrder.getString("data_purchase");
        String dataSignatureString = savedOrder.getString("data_signature");

        String keyFull = "";

        // Uses the same reverse slot order as verifyPurchaseSignature so the key prefix is
        // assembled identically.
        for (int i = 2; i >= 0; i--) {
            HashMap<String, Object> temp = productList.get(i);
            if (temp == null) { continue;}

            keyFull += ((ParseObject) temp.get("object_id")).getString("encode");
        }

        keyFull += "CgKCAQEAkXp8mlJ0D9Lupxf2C7KOsGBvHSZWXRXmFqdGyRXat7e0KzFhNX0OcKziPt/kxJ0pgmOLWIAdkGQxv/PxFNXCDdOKbbfawZDFhYqzxc0F/IFjpFzTNpMuPTYHfdQxwIh9fVP+O2xIzv3JVnr/AkxyHd4a+BczG7ZdUH/zwAptttcwJQCrA9NXp6pUq5ydGK0B6sfTqVT+23fLQoJty+UuiiCZaAwP4gq8LCuaYJ4tp/cSiNqQ38b+/DsOvrdv8mt0eFEvphCQlG15Xc76f2w5ZDfeC6OX9XL2DMCfNTJI27z2Z63RW";

        // The second key piece is appended inside the call, and the finished key goes first
        // because verifySignedData forwards its arguments unchanged.
        boolean verifiedSuccess = verifySignedData(keyFull + "CpAPb3a3MVm12ofaAH57vWEVzVDl57D2QWqawIDAQAB", purchaseDataString, dataSignatureString);
        if (!verifiedSuccess) {
            // Invalid purchase

            // show error to user
            String alertMessage = String.format("오류가 있어 결제에 실패하였습니다.\n" +
                    "문제가 지속될 경우 support@app.example으로 문의 주세요.\n" +
                    "크래커, cydia, 프리덤 등 결제 해킹이 의심되는 경우 범죄 행위로 간주합니다. (e_63205)");

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            alert_confirm.setCancelable(false);
            alert_confirm.setMessage(alertMessage);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
        } else {
            final ParseObject pUser = ParseUser.getCurrentUser();

            // The increments go to the cached current user and are saved without a callback, so a
            // failed save is not reported here.
            pUser.increment("store_heart", getTotalHearts());
            pUser.increment("store_heart_cash", getTotalHearts());
            pUser.increment("store_pay_cash", getPayCash());
            pUser.saveInBackground();

            // The purchase is logged with the negated heart total as the amount.
            AppConfig.getInstance().logPurchaseDelayed("하트결제", "", -getTotalHearts(), 2);

            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
            alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which_neg) {
                    dialog.dismiss();

                    View_StoreManActivity.this.finish();
                }
            });

            String alertMessage = String.format("하트 결제에 성공하였습니다!\n총 %d개의 하트가 충전 되었습니다.", getTotalHearts());

            alert_confirm.setCancelable(false);
            alert_confirm.setTitle("결제성공");
            alert_confirm.setMessage(alertMessage);

            AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

            // Marking the order after crediting is what lets the duplicate lookup in
            // onConsumeResponse find this receipt and skip it on a later consume.
            savedOrder.put("is_send_heart", true);
            savedOrder.saveInBackground();

            Boolean bValue = false;
            AppConfig.getInstance().updateDailyStatsDelayed(bValue, bValue, bValue, bValue, bValue, bValue, bValue, bValue, bValue, bValue, bValue, getPayCash(), this);
        }

        showProgress(false);
    }

    /**
     * Showing is skipped while the activity is finishing, and the dialog is created through
     * runOnUiThread so callbacks can call this too. Each show stores a new dialog in the field,
     * and hiding dismisses whichever dialog the field holds through AppConfig.
     */
    public void showProgress(boolean show) {
        if (show) {
            if (!isFinishing()) {
                final Activity self = (Activity) this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View_StoreManActivity.this.progressDialog = ProgressDialog.show(self, null, null);
                        if (View_StoreManActivity.this.progressDialog != null) {
                            ProgressBar progressView = new ProgressBar(self);

                            View_StoreManActivity.this.progressDialog.setContentView(progressView);
                        }
                    }
                });
            }

        } else {
            if (progressDialog != null) {
                AppConfig.getInstance().dismissDialogSafely(this.activity, progressDialog);
            }
        }
    }

    /**
     * Writes an order row to the table named by AppConfig.countryName with the user, product,
     * heart amounts, price, device type, billing code and receipt, starting with is_send_heart
     * false. After the save it re-reads the row by objectId into savedOrder and calls
     * completeHeartPurchase. A failed save shows e_06 and a failed re-read shows e_07; both close
     * the progress dialog and finish.
     */
    public void saveOrderToServer(final BillingResult result, final String token) {

        int dataCode = result.getResponseCode();
        String dataPurchase = purchaseData;
        String dataSignature = purchaseSignature;

        final ParseUser pUser = ParseUser.getCurrentUser();

        final ParseObject order = new ParseObject(AppConfig.getInstance().countryName);
        order.put("user_id", pUser);
        order.put("user_nickname", pUser.getUsername());
        order.put("user_email", pUser.getEmail());

        order.put("heart_type", selectedProduct.getString("title"));
        order.put("product_id", selectedProduct.getString("productIdentifier"));

        order.put("is_send_heart", false);

        order.put("xp_total", pUser.getInt("xp_total"));
        order.put("store_pay_cash", pUser.getInt("store_pay_cash"));

        // These three fields come from the same calculation, so heart_total equals heart_base plus
        // heart_bonus; for example, premium base 330 gives 330, 660 and 990.
        order.put("heart_base", getHeartBase());  // 하트 개수
        order.put("heart_bonus", getHeartBonus());  // 하트 보너스
        order.put("heart_total", getTotalHearts());  // 하트 개수 + 하트 보너스

        order.put("pay_cash", getPayCash());  // 결제금액

        // Debug builds tag the order "AndT" instead of "And" so their rows can be separated.
        String deviceType = (AppConfig.getInstance().isDebugMode()) ? "AndT" : "And";
        order.put("device_type", deviceType);

        order.put("data_code", dataCode);
        order.put("data_purchase", dataPurchase);
        order.put("data_signature", dataSignature);

        order.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    String order_id = order.getObjectId();

                    ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().countryName);
                    query.getInBackground(order_id, new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e2) {
                            if (e2 == null) {
                                // 정상적으로 서버에 기록된걸 확인했으면 하트 지급 처리
                                View_StoreManActivity.this.savedOrder = object;

                                completeHeartPurchase();

                            } else {
                                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                                alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which_neg) {
                                        dialog.dismiss();

                                        View_StoreManActivity.this.finish();
                                    }
                                });

                                alert_confirm.setCancelable(false);
                                alert_confirm.setMessage("결제 오류. (e_07)");

                                AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

                                showProgress(false);
                            }
                        }
                    });

                } else {
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(View_StoreManActivity.this);
                    alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which_neg) {
                            dialog.dismiss();

                            View_StoreManActivity.this.finish();
                        }
                    });

                    alert_confirm.setCancelable(false);
                    alert_confirm.setMessage("결제 오류. (e_06)");

                    AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

                    showProgress(false);
                }
            }
        });

    }

    /**
     * First checks for an owned but unconsumed purchase; if one is found, it processes that
     * purchase and returns without showing this confirmation, so the user must tap again.
     * Otherwise it builds a breakdown with the same arithmetic as getTotalHearts and launches
     * billing only when the user taps the buy button.
     */
    public void showPurchaseConfirm(final String productId) {

        //---------------- 소모되지 않은 구매가 있으면 먼저 처리
        List<Purchase> purchasesList = billingClient.queryPurchases("inapp").getPurchasesList();

        for (int i = 0; i < purchasesList.size(); i++) {
            if (purchasesList.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                handlePurchase(purchasesList.get(i));

                return;
            }
        }

        ParseObject pUser = ParseUser.getCurrentUser();

        // 기본 지급 하트 수량 구해주고
        int pHeartBase = this.selectedProduct.getInt("heart_base");

        // 보너스 하트 수량 구해주고
        int pHeartBonus = this.selectedProduct.getInt("heart_bonus");

        String message = "";
        int pTotalHearts = 0;

        String alertMessage = String.format("%s 구매", this.selectedProduct.getString("subtitle"));
        String pItemInfoStr = String.format("기본하트 (%d개) + ", pHeartBase);

        int curPayCash = pUser.getInt("store_pay_cash");
        int pf_gender = pUser.getInt("pf_gender");

        // Mirrors getTotalHearts. Example: a regular user with no events buying a product with
        // heart_base 40 and heart_bonus 10 sees "기본하트 (40개) + 보너스 (10개)" and a total of 50.
        if (curPayCash >= 100
                || pf_gender == 2) {

            int pHeartBonusReal = pHeartBonus;

            if (pHeartBase == 130) {
                pHeartBonusReal = 2 * 130;
            } else if (pHeartBase == 330) {
                pHeartBonusReal = 2 * 330;
            } else {
                pHeartBonusReal = 80;
            }

            pItemInfoStr += String.format("\n프리미엄 보너스 (%d개)", pHeartBonusReal);

            // 프리미엄인 경우는 1+1이벤트와 상관없이 프리미엄 보너스가 주어짐
            pTotalHearts = pHeartBase + pHeartBonusReal;

        } else {
            // 일반 유저에 대한 부분 -> 1+1 이벤트때문에 여기에서 분기
            if (onePlusEvent) {
                // 기본 하트의 2배를 주면 된다.
                pTotalHearts = pHeartBase + pHeartBase;

                pItemInfoStr += String.format("\n1+1이벤트 보너스 (%d개)", pHeartBase);

            } else {
                // 기본 하트와 보너스 하트를 더해서 지급
                pTotalHearts = pHeartBase + pHeartBonus;

                pItemInfoStr += String.format("\n보너스 (%d개)", pHeartBonus);
            }
        }

        // 첫결제 이벤트때문에 여기에서 분기
        if (firstPaymentEvent) {
            // 100을 더 지급한다.
            pTotalHearts = pTotalHearts + 100;
            // The first-payment line is appended after whichever bonus line was added above, and
            // the displayed total includes the extra 100.
            pItemInfoStr += String.format(" + \n첫결제 보너스 (%d개)", 100);
        }

        message = String.format("%s\n\n 총 \u2665%d개 하트가 충전됩니다.\n\n\n( \u203b 부가세 별도 )", pItemInfoStr, pTotalHearts);

        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setPositiveButton("구매", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which_pos) {
                        dialog.dismiss();     // 닫기

                        launchBillingFlow(productId);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which_neg) {
                        dialog.dismiss();
                    }
                });

        alert_confirm.setTitle(alertMessage);
        alert_confirm.setMessage(message);

        AppConfig.getInstance().showDialogSafely(activity, alert_confirm);

    }

}
