/*
 * Runs a store screen where the current Parse user spends the cached "store_heart" balance on
 * lounge tickets, or on zeroing eight xp_ fields. onCreate wires the buttons and starts a
 * background fetch of a counter ParseObject by the user's lounge_counter_id. It then sets ticket
 * counts and heart prices by pf_gender. A lounge purchase writes the counter first and charges the
 * user only after that save succeeds. heartLabel is refreshed from the counter's lounge_count.
 * Every dialog goes through AppConfig.showDialogSafely with the activity field, which onCreate
 * assigns before any dialog can be built.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;

public class View_OtherStoreActivity extends Activity implements View.OnClickListener{
    /**
     * Assigned to this in onCreate; handed to the AppConfig dialog helpers so they can check the
     * activity before showing or dismissing.
     */
    public Activity activity;
    ImageButton backButton;
    private ProgressDialog progressDialog;


    /**
     * Amount subtracted from the counter's lounge_count per purchase: 50 when pf_gender is 1,
     * otherwise 100, set at the end of onCreate.
     */
    ImageButton freeLoungeButton;   int loungeTickets;
    /**
     * Hearts charged per paid lounge purchase: 33 when pf_gender is 1, otherwise 22, raised to 33
     * for users created after the ten-day cutoff computed in onCreate.
     */
    ImageButton lounge50Button;     int loungeHeartCost;
    ImageButton lounge100Button;
    /**
     * Hearts charged by resetCharm: 39 when pf_gender is 1, otherwise 29.
     */
    ImageButton charmResetButton;   int charmResetHeartCost;

    /**
     * Set to 1 by updateButtons, which onCreate calls. purchaseLounge reads it to choose between
     * charging hearts and setting is_lounge_free.
     */
    int loungeState;    //state 0 : free and no option,  1: option
    /**
     * Stays null until the fetch started in onCreate succeeds, so purchaseLounge must check it
     * before touching lounge_count.
     */
    ParseObject counterObject;
    /**
     * Shows the negated lounge_count of counterObject, or "0" when that count is zero or positive.
     */
    TextView heartLabel;
    ImageView freeImage;


    /**
     * Called only from the confirm buttons in onClick. It checks the balance and the counter,
     * saves the counter, and charges the user only inside the save callback. That way a failed
     * counter save costs no hearts.
     */
    public void purchaseLounge() {

        // Read from the locally cached current user, so the check uses the balance as last fetched
        // or incremented on this device.
        int level = ParseUser.getCurrentUser().getInt("store_heart");
        // The balance check applies only in the paid state; in state 0 the purchase goes ahead
        // whatever the balance is.
        if(loungeState == 1 && level < loungeHeartCost ) {
            String str = String.format("\uc0c1\uc704\uc9c4\ucd9c\uad8c\uc744 \uad6c\ub9e4\ud558\uae30\uc704\ud55c \ud558\ud2b8\uac00 \ubd80\uc871\ud569\ub2c8\ub2e4!\n\n( \ud558\ud2b8 %d\uac1c \ud544\uc694 )", loungeHeartCost);
            AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setMessage(str);
            AppConfig.getInstance().showDialogSafely(activity, alert);
            return;
        }

        // The counter fetch may still be running or may have failed; without this guard the getInt
        // below would throw on null.
        if(counterObject == null){
            AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\uc624\ub958", new DialogInterface.OnClickListener() {
                public void  onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setMessage("\n\uc7a0\uc2dc\ud6c4\uc5d0 \ub2e4\uc2dc\uc2dc\ub3c4 \ud574\uc8fc\uc138\uc694.\n");
            AppConfig.getInstance().showDialogSafely(activity, alert);
            return;
        }


        // The progress dialog stays up until the save callback calls toggleProgress(false), on
        // success or failure alike.
        toggleProgress(true);

        int count = counterObject.getInt("lounge_count");

        // A positive count is replaced outright, while zero or a negative count goes further down.
        // For example, with loungeTickets 100: count 5 becomes -100, and count -20 becomes -120,
        // which the label later shows as 120.
        if (count > 0)
            counterObject.put("lounge_count", -loungeTickets);
        else
            counterObject.increment("lounge_count", -loungeTickets);

        // The user is charged only here, after the server has accepted the counter change.
        counterObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                if(e == null) {

                    ParseUser user = ParseUser.getCurrentUser();

                    // The paid path decrements store_heart, adds the same amount to
                    // store_heart_use and bumps more_lounge_reset. It saves in the background and
                    // does not wait for the result.
                    if(loungeState == 1){
                        user.increment("store_heart", -loungeHeartCost);
                        user.increment("store_heart_use", loungeHeartCost);
                        user.increment("more_lounge_reset");
                        user.saveInBackground();

                        AppConfig.getInstance().logPurchaseDelayed("\uc0c1\uc704\uc9c4\ucd9c\uad8c", "", loungeHeartCost, 1);
                    }
                    else{
                        // The free path marks the free ticket as used with a blocking save, then
                        // calls updateButtons to hide the free button and switch loungeState to 1.
                        user.put("is_lounge_free", true);
                        try {
                            user.save();
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }

                        updateButtons();
                    }

                    // Reads the value just saved. For example, lounge_count -120 displays 120, and
                    // any count of zero or more displays 0.
                    int count = counterObject.getInt("lounge_count");
                    if (count < 0)
                        heartLabel.setText(Integer.toString(-count));
                    else
                        heartLabel.setText("0");

                    AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
                    alert.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setCancelable(false);
                    alert.setMessage("\uc0c1\uc704\uc9c4\ucd9c\uad8c \uad6c\ub9e4 \uc644\ub8cc!");
                    AppConfig.getInstance().showDialogSafely(activity, alert);
                } else {
                    // The counter save failed, so nothing was charged. Only the error dialog is
                    // shown before the progress dialog is dismissed.
                    AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
                    alert.setPositiveButton("\uc624\ub958", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setCancelable(false);
                    alert.setMessage("\ud604\uc7ac \uc774\uc0c9\uc0c1\uc810 \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc571\uc744 \uc885\ub8cc\ud558\uace0 \ub2e4\uc2dc \ub85c\uadf8\uc778 \ud574\uc8fc\uc138\uc694.\n(err_04)");
                    AppConfig.getInstance().showDialogSafely(activity, alert);
                }

                toggleProgress(false);
            }
        });

    }
    /**
     * Hides the free button and shows exactly one paid lounge button: lounge50Button when
     * pf_gender is 1, lounge100Button for any other value. It leaves loungeState at 1 in both
     * cases.
     */
    public void updateButtons(){

        int gender = ParseUser.getCurrentUser().getInt("pf_gender");    // 1: man
        if(gender == 1){
            freeLoungeButton.setVisibility(View.GONE);
            lounge50Button.setVisibility(View.VISIBLE);
            lounge100Button.setVisibility(View.GONE);
        }
        else{
            freeLoungeButton.setVisibility(View.GONE);
            lounge50Button.setVisibility(View.GONE);
            lounge100Button.setVisibility(View.VISIBLE);
        }

        loungeState = 1;
    }
    /**
     * Shows or hides the shared progressDialog field. The field keeps only the most recent dialog,
     * so two show calls in a row leave the first one unreferenced.
     */
    public void toggleProgress(boolean pShow){

        if( pShow ){

            // Building a dialog on a finishing activity would fail to attach a window, so showing
            // is skipped.
            if (isFinishing())
                return;

            final Context context = this;
            // Creation is posted to the UI thread so that callers on other threads can request the
            // spinner.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Null title and message with a bare ProgressBar as content give a
                    // spinner-only dialog.
                    progressDialog = ProgressDialog.show(context, null, null);
                    if (progressDialog != null)
                        progressDialog.setContentView(new ProgressBar(context));
                }
            });

        }
        else{
            // Skipped when no dialog was ever shown; an already dismissed dialog is still passed
            // through.
            if(progressDialog != null)
                AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
        }
    }

    /**
     * Charges charmResetHeartCost and zeroes eight xp_ fields in one background save. Unlike
     * purchaseLounge, it needs no counterObject and works in either loungeState.
     */
    public void resetCharm(){
        int level = ParseUser.getCurrentUser().getInt("store_heart");
        // The insufficient-balance dialog shows the required amount; nothing is changed on this
        // path.
        if(level < charmResetHeartCost){
            String str = String.format("\uc774\ub04c\ub9bc\uc9c0\uc218 \ucd08\uae30\ud654\ub97c \uc704\ud55c \ud558\ud2b8\uac00 \ubd80\uc871\ud569\ub2c8\ub2e4!\n\n( \ud558\ud2b8 %d\uac1c \ud544\uc694 )", charmResetHeartCost);
            AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setMessage(str);
            AppConfig.getInstance().showDialogSafely(activity, alert);
            return;
        }

        ParseUser user = ParseUser.getCurrentUser();

        // The same pair of increments as a lounge purchase: the balance goes down and
        // store_heart_use goes up by the same amount.
        user.increment("store_heart", -charmResetHeartCost);
        user.increment("store_heart_use", charmResetHeartCost);

        user.put("xp_lake", 0);
        user.put("xp_flower", 0);
        user.put("xp_luck", 0);
        user.put("xp_love", 0);
        user.put("xp_sun", 0);

        user.put("xp_friend", 0);
        user.put("xp_dog", 0);
        user.put("xp_cat", 0);

        // Saved in the background; the completion dialog below appears without waiting for the
        // save's result.
        user.saveInBackground();

        AppConfig.getInstance().logPurchaseDelayed("\uc774\ub04c\ub9bc\ucd08\uae30\ud654", "", charmResetHeartCost, 1);

        AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
        alert.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setCancelable(false);
        alert.setMessage("\uc774\ub04c\ub9bc\uc9c0\uc218 \ucd08\uae30\ud654 \uc644\ub8cc!");
        AppConfig.getInstance().showDialogSafely(activity, alert);
    }

    /**
     * Handles the four store buttons set up in onCreate. Each builds a confirmation dialog whose
     * positive button runs purchaseLounge or resetCharm. Any other view id returns without showing
     * anything.
     */
    @Override
    public void onClick(View view) {

        String text;
        AlertDialog.Builder alert;

        // The free-ticket prompt fills in only loungeTickets, since no hearts are charged in state
        // 0.
        if(view.getId() == R.id.ctrl_btn_lounge_count_free){
            text = String.format("\uc0c1\uc704\uc9c4\ucd9c\uad8c\uc740 \ucc98\uc74c\ud55c\ubc88 \ubb34\ub8cc\ub85c \uc774\uc6a9\uc774 \uac00\ub2a5\ud569\ub2c8\ub2e4.\n\n\uc0c1\uc704\uc9c4\ucd9c\uad8c\uc744 \uc0ac\uc6a9\ud558\uc2dc\uba74 \uc774\uc131\uc5d0\uac8c \ub354 \ub9ce\uc740 \uc120\ud0dd\uc744 \ubc1b\uc73c\uc2e4 \uc218 \uc788\uc2b5\ub2c8\ub2e4.\n\n \uc0c1\uc704\uc9c4\ucd9c\uad8c\uc744 \uc0ac\uc6a9 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?\n\n( %d\ud68c\uad8c, \ud558\ud2b8 \uc18c\ubaa8 \uc5c6\uc74c )\n", loungeTickets);

            alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\uc0c1\uc704\uc9c4\ucd9c\uad8c \uc0ac\uc6a9", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    purchaseLounge();
                }
            })
                    .setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alert.setTitle("\ucc98\uc74c \ubb34\ub8cc");
        }
        else if(view.getId() == R.id.ctrl_btn_lounge_count_50){
            // The 50 and 100 buttons share the same prompt and action; the ticket count and price
            // come from the fields set by gender, not from the button itself.
            text = String.format("\uc0c1\uc704\uc9c4\ucd9c\uad8c\uc744 \uc0ac\uc6a9\ud558\uc2dc\uba74 \uc774\uc131\uc5d0\uac8c \ub354 \ub9ce\uc740 \uc120\ud0dd\uc744 \ubc1b\uc73c\uc2e4 \uc218 \uc788\uc73c\uba70 \uad6c\ub9e4 \uc989\uc2dc \uc801\uc6a9\uc774 \ub429\ub2c8\ub2e4.\n\n \uc0c1\uc704\uc9c4\ucd9c\uad8c\uc744 \uad6c\ub9e4 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?\n\n( %d\ud68c\uad8c, \ud558\ud2b8 %d\uac1c \uc18c\ubaa8 )", loungeTickets, loungeHeartCost);

            alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\uc0c1\uc704\uc9c4\ucd9c\uad8c \uad6c\ub9e4", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    purchaseLounge();
                }
            })
                    .setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alert.setTitle("\ud655\uc778");
        }
        else if(view.getId() == R.id.ctrl_btn_lounge_count_100){
            text = String.format("\uc0c1\uc704\uc9c4\ucd9c\uad8c\uc744 \uc0ac\uc6a9\ud558\uc2dc\uba74 \uc774\uc131\uc5d0\uac8c \ub354 \ub9ce\uc740 \uc120\ud0dd\uc744 \ubc1b\uc73c\uc2e4 \uc218 \uc788\uc73c\uba70 \uad6c\ub9e4 \uc989\uc2dc \uc801\uc6a9\uc774 \ub429\ub2c8\ub2e4.\n\n \uc0c1\uc704\uc9c4\ucd9c\uad8c\uc744 \uad6c\ub9e4 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?\n\n( %d\ud68c\uad8c, \ud558\ud2b8 %d\uac1c \uc18c\ubaa8 )", loungeTickets, loungeHeartCost);

            alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\uc0c1\uc704\uc9c4\ucd9c\uad8c \uad6c\ub9e4", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    purchaseLounge();
                }
            })
                    .setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alert.setTitle("\ud655\uc778");
        }
        else if(view.getId() == R.id.ctrl_btn_charm_reset){
            // The reset prompt includes only charmResetHeartCost.
            text = String.format("\uc774\ub04c\ub9bc \uc9c0\uc218\ub97c \ucd08\uae30\ud654 \ud558\uc2dc\uba74 (\uaf43, \uce5c\uad6c,\uc124\ub818)\ub4f1 \ubaa8\ub4e0 \ub9e4\ub825\uc9c0\uc218\uac00 0\uc73c\ub85c \ucd08\uae30\ud654\ub429\ub2c8\ub2e4. \n\n\uc774\ub04c\ub9bc \uc9c0\uc218\ub97c \ucd08\uae30\ud654 \ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?\n\n( \ud558\ud2b8 %d\uac1c \uc18c\ubaa8 )", charmResetHeartCost);

            alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\uc774\ub04c\ub9bc\uc9c0\uc218 \ucd08\uae30\ud654", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    resetCharm();
                }
            })
                    .setNegativeButton("\ucde8\uc18c", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alert.setTitle("\ud655\uc778");
        }
        else
            return;

        // Reached only when one of the four ids matched, so text and alert are always assigned
        // here.
        alert.setMessage(text);
        AppConfig.getInstance().showDialogSafely(activity, alert);
    }
    /**
     * Sets up the views, starts the counter fetch, then fills in the prices. The prices are
     * assigned after the fetch is started but before any click can reach purchaseLounge or
     * resetCharm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_other_store);

        int color = Color.rgb(255, 170, 170);
        AppConfig.getInstance().applyStatusBarColor( this, color );

        // Must come before any showDialogSafely call, including those from the fetch callback.
        activity = this;

        backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        freeLoungeButton =   (ImageButton)findViewById(R.id.ctrl_btn_lounge_count_free);    freeLoungeButton.setOnClickListener(this);
        lounge50Button =   (ImageButton)findViewById(R.id.ctrl_btn_lounge_count_50);        lounge50Button.setOnClickListener(this);
        lounge100Button =   (ImageButton)findViewById(R.id.ctrl_btn_lounge_count_100);      lounge100Button.setOnClickListener(this);


        charmResetButton =  (ImageButton)findViewById(R.id.ctrl_btn_charm_reset);   charmResetButton.setOnClickListener(this);


        // Runs before the prices are set; it only toggles visibility and loungeState, so the order
        // is harmless.
        updateButtons();


        // Cleared so that purchaseLounge refuses to buy until the fetch below succeeds.
        counterObject = null;
        heartLabel = (TextView)findViewById(R.id.ctrl_lb_heart);


        // The current user is assumed to be logged in; a null here would throw on the next line.
        final ParseObject user = ParseUser.getCurrentUser();
        String counterId = user.getString("lounge_counter_id");
        // Without a stored counter id there is nothing to fetch, so the err_01 dialog is shown and
        // counterObject stays null.
        if(counterId != null && counterId.length() > 0){

            int gender = user.getInt("pf_gender");    // 1: man
            ParseQuery<ParseObject> query = null;
            // The class queried depends on pf_gender: AppConfig's dateKey for 1, its nickname for
            // any other value.
            if(gender == 1)
                query = ParseQuery.getQuery(AppConfig.getInstance().dateKey);
            else
                query = ParseQuery.getQuery(AppConfig.getInstance().nickname);

            // Asynchronous; until done runs, heartLabel keeps its layout text and purchases are
            // refused.
            query.getInBackground(counterId, new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // On success the label gets the same negated-count mapping used after a
                    // purchase.
                    if (e == null){
                        if(parseObject != null){
                            counterObject = parseObject;
                            int count = counterObject.getInt("lounge_count");
                            if(count < 0)
                                heartLabel.setText(Integer.toString(-count));
                            else
                                heartLabel.setText("0");
                        }
                        else{
                            // A successful call that returns no object shows the err_03 dialog;
                            // counterObject stays null.
                            AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
                            alert.setPositiveButton("\uc624\ub958", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setCancelable(false);
                            alert.setMessage("\ud604\uc7ac \uc774\uc0c9\uc0c1\uc810 \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc624\ub298\uc740 \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud558\ub2c8 \ub0b4\uc77c \ub2e4\uc2dc \uc2e4\ud589\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.\n(err_03)");
                            AppConfig.getInstance().showDialogSafely(activity, alert);
                        }
                    }
                    else{
                        // A failed query shows the err_02 dialog, again leaving purchases blocked.
                        AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
                        alert.setPositiveButton("\uc624\ub958", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setCancelable(false);
                        alert.setMessage("\ud604\uc7ac \uc774\uc0c9\uc0c1\uc810 \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc624\ub298\uc740 \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud558\ub2c8 \ub0b4\uc77c \ub2e4\uc2dc \uc2e4\ud589\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.\n(err_02)");
                        AppConfig.getInstance().showDialogSafely(activity, alert);
                    }
                }
            });
        }
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(View_OtherStoreActivity.this);
            alert.setPositiveButton("\uc624\ub958", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setMessage("\ud604\uc7ac \uc774\uc0c9\uc0c1\uc810 \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\uc624\ub298\uc740 \uc774\uc6a9\uc774 \ubd88\uac00\ub2a5\ud558\ub2c8 \ub0b4\uc77c \ub2e4\uc2dc \uc2e4\ud589\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.\n(err_01)");
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }



        freeImage = (ImageView)findViewById(R.id.ctrl_image_free02);
        // Uses the same pf_gender rule as updateButtons and the query above: 1 selects the higher
        // set of prices.
        if(user.getInt("pf_gender") == 1){
            charmResetHeartCost = 39;
            loungeTickets = 50;
            loungeHeartCost = 33;
            freeImage.setImageResource(R.drawable.other_store_img_comment_man);
        }
        else{
            charmResetHeartCost = 29;
            loungeTickets = 100;
            loungeHeartCost = 22;
            freeImage.setImageResource(R.drawable.other_store_img_comment_woman);

            // accounts created within the last 10 days pay the higher price
            Date curdate = AppConfig.getInstance().getLatestUpdate();
            // The cutoff is ten days before AppConfig's latest update date, not before the current
            // time. For example, with a latest update on day 20 the cutoff is day 10, so a user
            // created on day 15 pays 33 and one created on day 5 keeps 22.
            Calendar curCal = Calendar.getInstance();
            curCal.setTime(curdate);
            curCal.add(Calendar.DATE, -10);

            Calendar userCal = Calendar.getInstance();
            userCal.setTime(user.getCreatedAt());

            // before is strict, so a creation time equal to the cutoff keeps the lower price.
            if(curCal.before(userCal))
                loungeHeartCost = 33;
        }
    }
}
