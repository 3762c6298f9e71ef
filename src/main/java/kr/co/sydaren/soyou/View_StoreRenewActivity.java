/*
 * Offers a monthly subscription and shows whether the user's subscription is active. onCreate
 * passes the "encodeString" extra to SubscriptionManager.initForPurchase and decides from
 * store_pay_cash whether this is a first purchase. Half a second later it runs checkSubscription,
 * which reads the newest subscription record and updates the label and AppConfig's gender limits.
 * The auto-renew button opens a confirmation dialog whose buy button calls
 * billing.purchaseSubscription; the other button opens the subscription management screen.
 * onDestroy disconnects billing.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class View_StoreRenewActivity extends Activity implements View.OnClickListener {



    public Activity activity;
    private Context context;
    ImageButton backButton, autoRenewButton, freeStoreButton;

    String encodedString;
    /**
     * True only when the user's store_pay_cash is 0; it adds the first-payment bonus text to the
     * confirmation message.
     */
    boolean isFirstPurchase;
    TextView cashLabel;
    /**
     * Created in onCreate and used by the buy button and by onDestroy, so a purchase starts only
     * after initForPurchase has run.
     */
    SubscriptionManager billing;



    /**
     * Does nothing unless store_heart_auto is above 1. Otherwise it fetches only the latest
     * record, by updatedAt, for this username from the table named by AppConfig.subtitle and
     * stores it in AppConfig.rootObject.
     */
    public void checkSubscription()
    {
        ParseUser currentUser = ParseUser.getCurrentUser();

        int storeFlag = currentUser.getInt("store_heart_auto");
        if(storeFlag > 1)
        {
            // Expiry is measured against this date from AppConfig rather than the device clock,
            // and it is captured before the query so the callback uses the value from call time.
            final Date updateDate = AppConfig.getInstance().getLatestUpdate();

            ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().subtitle);
            query.selectKeys(Arrays.asList("username", "force_value", "expire_date", "updatedAt" ));
            query.whereEqualTo("username",  currentUser.getUsername());
            query.orderByDescending("updatedAt");
            query.setLimit(1);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> scoreList, ParseException e) {
                    if (e == null) {

                        if(scoreList.size() > 0)
                        {
                            // Stored before any status check, so rootObject holds the latest
                            // record even when the label is left unchanged.
                            AppConfig.getInstance().rootObject   = scoreList.get(0);
                            int forceStatus = AppConfig.getInstance().rootObject.getInt("force_value");

                            // A force_value of 1 counts as subscribed only if expire_date is later
                            // than the update date; 2 always means not subscribed; any other value
                            // changes nothing.
                            if(forceStatus == 1)
                            {
                                Date paidExpire = null;
                                try{
                                    paidExpire = AppConfig.getInstance().rootObject.getDate("expire_date");
                                }catch(Exception ee){}

                                boolean isActivePaid = false;
                                if(paidExpire != null)
                                {
                                    Calendar today  = Calendar.getInstance();
                                    today.setTime(updateDate);

                                    Calendar expire = Calendar.getInstance();
                                    expire.setTime(paidExpire);

                                    // Example: an expire_date one day after the update date makes
                                    // isActivePaid true; an equal or earlier date leaves it false,
                                    // and the callback returns without touching the label.
                                    if(expire.after(today)) isActivePaid = true;
                                }

                                if (!isActivePaid)
                                {
                                    return;
                                }
                                else
                                {
                                    AppConfig.getInstance().setGenderLimits(true);
                                    cashLabel.setText(String.format("구독 중"));
                                }
                            }
                            else if(forceStatus == 2)
                            {
                                AppConfig.getInstance().setGenderLimits(false);
                                cashLabel.setText(String.format("구독 중이 아님"));
                            }

                            return;
                        }

                    }

                }
            });


        }
    }





    /**
     * Builds the message in steps: the base benefits, then the daily 14-heart login reward, then
     * for a first purchase a 100-heart bonus line and notice, and last a note that VAT is extra.
     */
    public void confirmPurchase(String productName)
    {

        String confirmTitle = String.format("월간(한달) 패키지 구매");
        String confirmMsg   = String.format("\n다양한 월간 패키지 혜택");
        confirmMsg =  String.format("%s + \n매일 로그인시 마다 ♥%d개 지급!", confirmMsg, 14);
        if(isFirstPurchase)
            confirmMsg =  String.format("%s\n\n회원님께서는 첫 결제 이벤트 대상으로 \n(하트 ♥%d개)가 구매즉시 지급됩니다.", String.format("%s  +\n첫결제 보너스 (하트 %d개)", confirmMsg, 100), 100);

        confirmMsg =  String.format("%s\n\n\n( ※ 부가세 별도 )", confirmMsg);


        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setPositiveButton("구매", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 확인 버튼 클릭시 설정

                dialog.dismiss();

                // The dialog is dismissed before the purchase flow starts.
                billing.purchaseSubscription();


            }
        }).setNegativeButton("취소",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 취소 버튼 클릭시 설정
                dialog.dismiss();
            }
        });

        alert_confirm.setTitle(confirmTitle);
        alert_confirm.setMessage(confirmMsg);

        // Shown through AppConfig.showDialogSafely with the stored activity rather than by calling
        // show() on the builder.
        AppConfig.getInstance().showDialogSafely(activity, alert_confirm);
    }


    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.ctrl_btn_store_auto_01)
        {
            confirmPurchase("kr.co.sydaren.attisoyou.renewal01");
        }
        else if(v.getId() == R.id.ctrl_btn_freestore)
        {
            startActivity( new Intent(this, View_StoreRenewManageActivity.class ));
            overridePendingTransition(0,0);
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_view_store_renew);
        AppConfig.getInstance().applyStatusBarColor(this ,Color.rgb(255, 170, 170));


        activity            = this;
        context             = this;

        Bundle extras  = getIntent().getExtras();
        // getExtras() returns null when the launching intent carries no extras, so callers must
        // pass "encodeString".
        encodedString  = extras.getString("encodeString");

        autoRenewButton = (ImageButton)findViewById(R.id.ctrl_btn_store_auto_01);
        autoRenewButton.setOnClickListener(this);

        freeStoreButton = (ImageButton)findViewById(R.id.ctrl_btn_freestore);
        freeStoreButton.setOnClickListener(this);

        backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final ParseUser  currentUser = ParseUser.getCurrentUser();

        cashLabel = (TextView)findViewById(R.id.ctrl_lb_cash);

        ImageView ctrl_store_event      = (ImageView) findViewById( R.id.ctrl_store_big_event_img);


        int cash = currentUser.getInt("store_pay_cash");
        isFirstPurchase             = false;
        // Example: a store_pay_cash of 0 gives isFirstPurchase true and the 100-heart bonus text;
        // any other value, including a negative one, gives false.
        if(cash == 0) isFirstPurchase = true;

        billing = new SubscriptionManager();
        billing.initForPurchase( activity, context,  encodedString);


        final Handler handler = new Handler();
        // checkSubscription runs on this main-thread handler 500 ms after onCreate, not during
        // onCreate itself.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSubscription();
            }
        }, 500);
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // Billing is disconnected after the superclass's onDestroy has run.
        billing.disconnectBilling();
    }


}
