/*
 * Shows two candidate profiles side by side and lets the signed-in user open one of them, view a
 * detailed profile, select both, or give up both. The two users, and the two match records when
 * the lounge step is above zero, are read from the shared AppConfig singleton in onCreate.
 * bindProfiles then fills every label, builds the intro text for the current step, and loads the
 * photos in the background. Every way forward writes the pair back into AppConfig, or saves Parse
 * objects and sends a local broadcast, and then finishes this activity. The "iStepLounge" extra
 * read at creation chooses the text, the popup class and what a give-up writes.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles taps on both photo buttons and both detail buttons through the shared onClick below; the
 * back and select-all buttons use their own listeners.
 */
public class View_SelectActivity extends Activity implements View.OnClickListener {

    /* UI Controls */
    ImageButton backButton;
    /**
     * Tapping a photo opens a popup in which that user fills the partner slot of AppConfig.
     */
    ImageButton firstPhotoButton;
    ImageButton secondPhotoButton;

    /**
     * Opens View_UserProfileActivity for one user without finishing this screen.
     */
    ImageButton firstDetailButton;
    ImageButton secondDetailButton;

    TextView firstNickname;
    TextView firstIntro;
    TextView firstAge;
    TextView firstHeight;
    TextView firstCity;
    TextView firstJob;

    /**
     * Start with the user's stored xp_* values, and showFirstStats may replace them when the
     * stored xp_love is not positive.
     */
    TextView firstCatXp;
    TextView firstDogXp;
    TextView firstLoveXp;
    TextView firstFriendXp;
    TextView firstFlowerXp;
    TextView firstLuckXp;
    TextView firstSunXp;
    TextView firstLakeXp;

    TextView secondNickname;
    TextView secondIntro;
    TextView secondAge;
    TextView secondHeight;
    TextView secondCity;
    TextView secondJob;

    TextView secondCatXp;
    TextView secondDogXp;
    TextView secondLoveXp;
    TextView secondFriendXp;
    TextView secondFlowerXp;
    TextView secondLuckXp;
    TextView secondSunXp;
    TextView secondLakeXp;

    /**
     * Stay in their layout state unless the step is 3 or 4 and the matching record's ment_number
     * is 101.
     */
    ImageView firstRetryImage;
    ImageView secondRetryImage;

    ImageButton selectAllButton;

    /* Class Data Fields */
    private Activity context;
    /**
     * Read from AppConfig.getPartnerUser(), while secondUser comes from getMyUser(); openPopup and
     * the photo taps write them back in either order.
     */
    ParseUser firstUser;
    ParseUser secondUser;
    /**
     * Taken from the "iStepLounge" extra; 0 means there are no match records, and values below 2
     * choose the first popup class.
     */
    int loungeStep;
    /**
     * Null at step 0; otherwise the AppConfig match object, paired with secondRecord taken from
     * getChatRoom().
     */
    ParseObject firstRecord;
    ParseObject secondRecord;

    /**
     * Set on the first photo tap so a second tap, made before this activity finishes, cannot start
     * another popup.
     */
    boolean clicking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires requestWindowFeature before setContentView, or the window feature
        // request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_select_main);

        AppConfig.applyStatusBarColor(this, Color.rgb(0xff, 0xaa, 0xaa));

        // Kept so the dialog helpers and the inner listeners can use this activity as the context
        // for showing dialogs.
        context = this;

        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The singleton passes the users and records between this screen and the popup and profile
        // screens.
        AppConfig applicationLevelVar = AppConfig.getInstance();

        firstUser = applicationLevelVar.getPartnerUser();
        secondUser = applicationLevelVar.getMyUser();

        // Without both users nothing can be bound, so a non-cancelable error dialog is shown and
        // its OK button finishes the activity; the return skips all view setup.
        if ((firstUser == null) || (secondUser == null)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setPositiveButton("확인", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("오류 발생");
            alert.setMessage("어플에서 알수없는 오류가 발생하였습니다.\n어플을 종료 후 다시 실행해주세요.");
            AppConfig.getInstance().showDialogSafely(context, alert);
            return;
        }

        // The launching intent must carry extras with "iStepLounge", because getExtras() is
        // dereferenced directly.
        loungeStep = getIntent().getExtras().getInt("iStepLounge");

        // Only steps above zero come with match records; at step 0 the records stay null, and
        // later code reads them only on paths that need a step above zero.
        if (loungeStep == 0) {
            firstRecord = null;
            secondRecord = null;
        }
        else {
            firstRecord = applicationLevelVar.getMatchObject();
            secondRecord = applicationLevelVar.getChatRoom();
        }

        // Both photo buttons and both detail buttons route to this activity's onClick, which tells
        // them apart by view id.
        firstPhotoButton = (ImageButton) findViewById(R.id.ctrl_pfImage_first);
        firstPhotoButton.setOnClickListener(this);

        secondPhotoButton = (ImageButton) findViewById(R.id.ctrl_pfImage_second);
        secondPhotoButton.setOnClickListener(this);

        firstDetailButton = (ImageButton) findViewById(R.id.ctrl_btn_pf_detail_first);
        firstDetailButton.setOnClickListener(this);

        secondDetailButton = (ImageButton) findViewById(R.id.ctrl_btn_pf_detail_second);
        secondDetailButton.setOnClickListener(this);

        firstNickname = (TextView) findViewById(R.id.ctrl_lb_nickname_first);
        firstIntro = (TextView) findViewById(R.id.ctrl_lb_Profile_MyIntro_text_first);
        firstAge = (TextView) findViewById(R.id.ctrl_lb_Age_first);
        firstHeight = (TextView) findViewById(R.id.ctrl_lb_Height_first);
        firstCity = (TextView) findViewById(R.id.ctrl_lb_City_first);
        firstJob = (TextView) findViewById(R.id.ctrl_lb_Job_first);

        firstCatXp = (TextView) findViewById(R.id.ctrl_lb_xp_cat_first);
        firstDogXp = (TextView) findViewById(R.id.ctrl_lb_xp_dog_first);
        firstLoveXp = (TextView) findViewById(R.id.ctrl_lb_xp_love_first);
        firstFriendXp = (TextView) findViewById(R.id.ctrl_lb_xp_friend_first);
        firstFlowerXp = (TextView) findViewById(R.id.ctrl_lb_xp_flower_first);
        firstLuckXp = (TextView) findViewById(R.id.ctrl_lb_xp_luck_first);
        firstSunXp = (TextView) findViewById(R.id.ctrl_lb_xp_sun_first);
        firstLakeXp = (TextView) findViewById(R.id.ctrl_lb_xp_lake_first);

        secondNickname = (TextView) findViewById(R.id.ctrl_lb_nickname_second);
        secondIntro = (TextView) findViewById(R.id.ctrl_lb_Profile_MyIntro_text_second);
        secondAge = (TextView) findViewById(R.id.ctrl_lb_Age_second);
        secondHeight = (TextView) findViewById(R.id.ctrl_lb_Height_second);
        secondCity = (TextView) findViewById(R.id.ctrl_lb_City_second);
        secondJob = (TextView) findViewById(R.id.ctrl_lb_Job_second);

        secondCatXp = (TextView) findViewById(R.id.ctrl_lb_xp_cat_second);
        secondDogXp = (TextView) findViewById(R.id.ctrl_lb_xp_dog_second);
        secondLoveXp = (TextView) findViewById(R.id.ctrl_lb_xp_love_second);
        secondFriendXp = (TextView) findViewById(R.id.ctrl_lb_xp_friend_second);
        secondFlowerXp = (TextView) findViewById(R.id.ctrl_lb_xp_flower_second);
        secondLuckXp = (TextView) findViewById(R.id.ctrl_lb_xp_luck_second);
        secondSunXp = (TextView) findViewById(R.id.ctrl_lb_xp_sun_second);
        secondLakeXp = (TextView) findViewById(R.id.ctrl_lb_xp_lake_second);

        // Both retry images are controlled from the first user's step 3 or 4 branch in
        // bindProfiles.
        firstRetryImage = (ImageView) findViewById(R.id.ctrl_select_view_retry_01);
        secondRetryImage = (ImageView) findViewById(R.id.ctrl_select_view_retry_02);

        selectAllButton = (ImageButton) findViewById(R.id.ctrl_btn_select_all);
        // Shows a three-item action list, unless the current user's member_status is 0, in which
        // case only a notice dialog is shown.
        selectAllButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // 가입승인 대기중인 회원에게는 안내만 보여준다
                ParseObject currentUser = ParseUser.getCurrentUser();
                // Level 0 stops here with a notice, and any other value goes on to the action
                // list.
                int iMemberLevel = currentUser.getInt("member_status");
                if (iMemberLevel == 0) {
                    AlertDialog.Builder paymentPromotion;

                    // A pf_gender of 1 gets the trial-version notice text, and any other value
                    // gets the please-wait text; both are cancelable and only dismiss.
                    if (currentUser.getInt("pf_gender") == 1) {
                        paymentPromotion = new AlertDialog.Builder(View_SelectActivity.this);
                        paymentPromotion.setPositiveButton("확인", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        paymentPromotion.setCancelable(true);
                        paymentPromotion.setTitle("체험버전 안내");
                        paymentPromotion.setMessage("회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.");
                    }
                    else {
                        paymentPromotion = new AlertDialog.Builder(View_SelectActivity.this);
                        paymentPromotion.setPositiveButton("확인", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        paymentPromotion.setCancelable(true);
                        paymentPromotion.setTitle("조금만 기다려주세요.");
                        paymentPromotion.setMessage("회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.");
                    }

                    AppConfig.getInstance().showDialogSafely(context, paymentPromotion);
                    // Ends the handler, so users at level 0 never reach the choice list.
                    return;
                }

                AlertDialog.Builder alert;
                // The item order fixes the index passed to dialogListener: 0 selects both, 1 gives
                // up, and 2 cancels and falls through both branches, so the list only closes.
                String[] myAction = {"둘다선택", "선택포기", "취소"};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_SelectActivity.this, R.drawable.style_layout_dropdown_01, myAction);
                // Each choice opens a second confirm dialog, so an action runs only after two
                // taps.
                android.content.DialogInterface.OnClickListener dialogListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AlertDialog.Builder makeChoice;

                        // 둘다선택
                        if (which == 0) {
                            // Confirming select-both calls openPopup, which starts the popup with
                            // iPopupType 1 and finishes this screen.
                            makeChoice = new AlertDialog.Builder(View_SelectActivity.this);

                            makeChoice.setPositiveButton("둘다선택", new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openPopup();
                                }
                            });
                            makeChoice.setNegativeButton("취소", new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            makeChoice.setTitle("둘다선택");

                            String strMessageText;
                            // Steps 0 and 1 show a cost of 10 hearts, and steps 2 and above show
                            // 20; the rest of the message is the same.
                            if (loungeStep < 2) {
                                strMessageText = "둘다선택을 하시면 두명의 이성 모두를 선택하게 됩니다.\n\n";
                                strMessageText += "선택된 상대방은 본인만 선택된것으로 보여지니 걱정하지 마세요.\n\n";
                                strMessageText += " 둘다선택을 하시겠습니까?\n\n";
                                strMessageText += "(하트 10개가 필요합니다.)";
                            }
                            else {
                                strMessageText = "둘다선택을 하시면 두명의 이성 모두를 선택하게 됩니다.\n\n";
                                strMessageText += "선택된 상대방은 본인만 선택된것으로 보여지니 걱정하지 마세요.\n\n";
                                strMessageText += " 둘다선택을 하시겠습니까?\n\n";
                                strMessageText += "(하트 20개가 필요합니다.)";
                            }

                            makeChoice.setMessage(strMessageText);
                            AppConfig.getInstance().showDialogSafely(context, makeChoice);
                        }
                        // 선택포기
                        else if (which == 1) {
                            // Confirming give-up calls confirmChoice, which does the saves and
                            // ends with its own completion dialog.
                            makeChoice = new AlertDialog.Builder(View_SelectActivity.this);
                            makeChoice.setPositiveButton("선택포기", new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    confirmChoice();
                                }
                            });
                            makeChoice.setNegativeButton("취소", new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            makeChoice.setTitle("선택포기");
                            // String.format gets no arguments here, so the text comes out
                            // unchanged.
                            String strMessageText = String.format("두이성 모두 선택을 포기하시겠습니까? \n\n선택을 포기한 이성은 이후 선택화면에서 보이지 않게됩니다.");
                            makeChoice.setMessage(strMessageText);

                            AppConfig.getInstance().showDialogSafely(context, makeChoice);
                        }
                    }
                };

                alert = new AlertDialog.Builder(View_SelectActivity.this);
                // A null title leaves only the adapter items visible; this list is shown directly
                // instead of through showDialogSafely.
                alert.setTitle(null);
                alert.setAdapter(adapter, dialogListener);
                alert.create().show();
            }
        });

        // Runs after every view field is assigned, because bindProfiles writes to all of them.
        bindProfiles();

        // Cleared only here, after setup; it is set again only by a photo tap, after which the
        // activity finishes.
        clicking = false;
    }

    /**
     * Records giving up on both users, then shows a non-cancelable "give up complete" dialog whose
     * OK button closes this screen and notifies listeners. What is written depends on loungeStep:
     * step 0 writes lounge and history data, and other steps update the two match records.
     */
    public void confirmChoice() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        AppConfig applicationLevelVar = AppConfig.getInstance();

        // At step 0 there are no match records, so the give-up is kept through AppConfig name
        // lists, two relation objects and the select history.
        if (loungeStep == 0) {
            applicationLevelVar.removeName(firstUser.getUsername(), "lounge_f", this);
            applicationLevelVar.removeName(secondUser.getUsername(), "lounge_f", this);
            // Both usernames are removed from "lounge_f" before "lounge_f" is saved with a value
            // of 1.0.
            applicationLevelVar.scheduleSave("lounge_f", (double)1.0, this);

            String strClassName;
            // A city code below 2 stores the relation rows in the class named by dayKey, and any
            // higher code uses rankKey.
            if (applicationLevelVar.getCityCode() < 2) {
                strClassName = applicationLevelVar.dayKey;
            }
            else {
                strClassName = applicationLevelVar.rankKey;
            }

            // One row per skipped user: "i" holds that user's name and "u" holds the current
            // user's name; both saves run in the background without callbacks.
            ParseObject relationObj = new ParseObject(strClassName);
            relationObj.put("i", firstUser.getUsername());
            relationObj.put("u", currentUser.getUsername());
            relationObj.saveInBackground();

            relationObj = new ParseObject(strClassName);
            relationObj.put("i", secondUser.getUsername());
            relationObj.put("u", currentUser.getUsername());
            relationObj.saveInBackground();

            // 두 이성을 선택 기록에 추가한다.
            List<String> partnerNames = new ArrayList<String>();
            // Both names are added to the local "select_history" list and, when a stats object
            // exists, to its "history" array in one addAll.
            applicationLevelVar.addHistory(firstUser.getUsername(), "select_history", this);
            applicationLevelVar.addHistory(secondUser.getUsername(), "select_history", this);

            partnerNames.add(firstUser.getUsername());
            partnerNames.add(secondUser.getUsername());

            // With no stats object the server-side history is skipped, and the local history above
            // is still kept.
            if (applicationLevelVar.getStatsObject() != null) {
                applicationLevelVar.getStatsObject().addAll("history", partnerNames);
                applicationLevelVar.getStatsObject().saveInBackground();
            }
        }
        else {
            // Clears the three cash flags named classPrefix plus "1", "2" and "3" before the
            // records are marked.
            applicationLevelVar.saveCashFlag(applicationLevelVar.classPrefix + "1", false, this);
            applicationLevelVar.saveCashFlag(applicationLevelVar.classPrefix + "2", false, this);
            applicationLevelVar.saveCashFlag(applicationLevelVar.classPrefix + "3", false, this);

            // The records are crossed: each one's "mr_name" gets the other user's name, and both
            // are marked as selected and no longer new.
            secondRecord.put("mr_name", firstUser.getUsername());
            secondRecord.put("is_result_selected", 1);
            secondRecord.put("is_new_lounge", false);
            secondRecord.saveInBackground();

            firstRecord.put("mr_name", secondUser.getUsername());
            firstRecord.put("is_result_selected", 1);
            firstRecord.put("is_new_lounge", false);
            firstRecord.saveInBackground();
        }

        // setCancelable(false) makes OK the only way out, so the finished row and the broadcast
        // always follow a give-up.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton("확인", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                AppConfig applicationLevelVar = AppConfig.getInstance();
                // Marks the row this screen was opened for, as held by AppConfig.getSelectedRow(),
                // as finished.
                applicationLevelVar.setFinishedRow(applicationLevelVar.getSelectedRow());

                // finish() only queues the close, so the broadcast that follows is still sent from
                // this handler.
                finish();

                // Receivers registered for "lounge_popup_delete" get "get_popup_data" set to
                // "popup_delete_ok".
                Intent popupRead = new Intent("lounge_popup_delete");
                popupRead.putExtra("get_popup_data", "popup_delete_ok");
                LocalBroadcastManager.getInstance(View_SelectActivity.this).sendBroadcast(popupRead);
            }
        });
        alert.setCancelable(false);
        alert.setMessage("선택포기 완료!");

        AppConfig.getInstance().showDialogSafely(context, alert);
    }

    /**
     * Hands the pair back to AppConfig in the original order and starts the popup chosen by
     * loungeStep with iPopupType 1, so the popup can tell a select-both from a photo tap (type 0).
     */
    public void openPopup() {
        Intent intentAlldating = null;
        Bundle extras = null;
        if (loungeStep < 2) {
            intentAlldating = new Intent(this, View_Select_FirstPopupActivity.class);

            AppConfig applicationLevelVar = AppConfig.getInstance();
            applicationLevelVar.setPartnerUser(firstUser);
            applicationLevelVar.setMyUser(secondUser);
            // Records exist only above step 0, so at step 0 the match object and chat room in
            // AppConfig stay as they were.
            if (loungeStep > 0) {
                applicationLevelVar.setMatchObject(firstRecord);
                applicationLevelVar.setChatRoom(secondRecord);
            }

            extras = new Bundle();
        }
        else {
            intentAlldating = new Intent(this, View_Select_NextPopupActivity.class);

            AppConfig applicationLevelVar = AppConfig.getInstance();
            applicationLevelVar.setPartnerUser(firstUser);
            applicationLevelVar.setMyUser(secondUser);
            applicationLevelVar.setMatchObject(firstRecord);
            applicationLevelVar.setChatRoom(secondRecord);

            extras = new Bundle();
        }

        // The popup receives the same step this screen was opened with.
        extras.putInt("iStepLounge", this.loungeStep);
        extras.putInt("iPopupType", 1);

        intentAlldating.putExtras(extras);
        // FLAG_ACTIVITY_NO_HISTORY keeps the popup out of the back stack, and finish() removes
        // this screen too, so Back from the popup skips both.
        intentAlldating.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intentAlldating);
        finish();
    }

    /**
     * Fills both profile columns. The intro text depends on loungeStep: steps 1 and 2 build a
     * sentence from the match record, steps 3 and 4 show the record's answer, and any other step
     * shows the user's own pf_myintro. Numeric labels come from the user's pf_age, pf_height and
     * xp_* ints. Photos load in the background and appear when their data arrives.
     */
    public void bindProfiles() {
        firstNickname.setText(firstUser.getUsername());
        // This branch reads firstRecord, which is set for any step above zero.
        if ((loungeStep == 1) || (loungeStep == 2)) {
            String strBehaviorText;
            String strMyResponse = "";
            String strEndingText = "이라고 생각합니다.";

            // The current user's pf_gender picks the pronoun: 1 gives the "she" form, and any
            // other value gives the "he" form.
            int iGender = ParseUser.getCurrentUser().getInt("pf_gender");
            if (iGender == 1)
                strBehaviorText = "그녀는 당신을";
            else
                strBehaviorText = "그는 당신을";

            // The ending follows the category label: codes 0 and 5 map to labels that end in a
            // vowel and take the shorter ending, while the other labels end in a consonant and
            // keep the default.
            if (loungeStep > 0) {
                int iPos1 = firstRecord.getInt("ment_number");
                if ((iPos1 == 0) || (iPos1 == 5))
                    strEndingText  = "라고 생각합니다.";
            }

            // Example: with ment_number 3 the text is the pronoun line, a blank line,
            // string_ment1, then "( 설렘 ) ", a blank line and the longer ending.
            strMyResponse = strBehaviorText + "\n\n" + firstRecord.getString("string_ment1") + "\n( " + getCategoryLabel(firstRecord.getInt("ment_number")) + " ) \n\n" + strEndingText;

            // New wrap-content params with a 2-pixel top margin, centered, replace the label's
            // layout params for this step only.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 2, 0, 0);
            params.gravity = Gravity.CENTER;
            firstIntro.setLayoutParams(params);
            firstIntro.setTextSize(12);
            firstIntro.setTypeface(null, Typeface.BOLD);
            firstIntro.setText(strMyResponse);
        }
        else if ((loungeStep == 3) || (loungeStep == 4)) {
            // Steps 3 and 4 label string_ment1 as the answer to the current user's question and
            // keep the label's own layout params.
            firstIntro.setTextSize(12);
            firstIntro.setTypeface(null, Typeface.BOLD);

            String strMyResponse = firstRecord.getString("string_ment1");
            strMyResponse = "내 질문의 답변 : \n" + strMyResponse;

            firstIntro.setText(strMyResponse);

            // A getInt failure is treated as 0, so only a stored 101 makes a retry image visible.
            int iRetry = 0;
            try {
                iRetry =  firstRecord.getInt("ment_number");
            } catch (Exception e) {
                iRetry = 0;
            }

            if (iRetry == 101) {
                firstRetryImage.setVisibility(View.VISIBLE);
            }

            // The second record is checked in the same way for the second retry image.
            iRetry = 0;
            try {
                iRetry = secondRecord.getInt("ment_number");
            } catch (Exception e) {
                iRetry = 0;
            }

            if (iRetry == 101) {
                secondRetryImage.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Steps 0 and any step above 4 show the user's own intro text.
            firstIntro.setText((String) firstUser.getString("pf_myintro"));
        }

        // getInt of a missing key gives 0 in Parse, so these labels show "0" rather than failing.
        firstAge.setText(Integer.toString(firstUser.getInt("pf_age")));
        firstHeight.setText(Integer.toString(firstUser.getInt("pf_height")));
        firstCity.setText(firstUser.getString("pf_city"));
        firstJob.setText((String) firstUser.getString("pf_job"));

        firstCatXp.setText(Integer.toString(firstUser.getInt("xp_cat")));
        firstDogXp.setText(Integer.toString(firstUser.getInt("xp_dog")));
        firstLoveXp.setText(Integer.toString(firstUser.getInt("xp_love")));
        firstFriendXp.setText(Integer.toString(firstUser.getInt("xp_friend")));
        firstFlowerXp.setText(Integer.toString(firstUser.getInt("xp_flower")));
        firstLuckXp.setText(Integer.toString(firstUser.getInt("xp_luck")));
        firstSunXp.setText(Integer.toString(firstUser.getInt("xp_sun")));
        firstLakeXp.setText(Integer.toString(firstUser.getInt("xp_lake")));

        // The second column repeats the first column's logic with secondUser and secondRecord;
        // retry images are not handled again here.
        secondNickname.setText(secondUser.getUsername());
        if ((loungeStep == 1) || (loungeStep == 2)) {
            String strBehaviorText;
            String strMyResponse = "";
            String strEndingText = "이라고 생각합니다.";

            int iGender = ParseUser.getCurrentUser().getInt("pf_gender");
            if (iGender == 1)
                strBehaviorText = "그녀는 당신을";
            else
                strBehaviorText = "그는 당신을";

            if (loungeStep > 0) {
                int iPos1 = secondRecord.getInt("ment_number");
                if ((iPos1 == 0) || (iPos1 == 5))
                    strEndingText  = "라고 생각합니다.";
            }

            // Built in three parts, but the result has the same shape as the first column's text.
            strMyResponse = strBehaviorText + "\n\n";
            strMyResponse += secondRecord.getString("string_ment1") + "\n";
            strMyResponse += "( " + getCategoryLabel(secondRecord.getInt("ment_number")) + " ) \n\n" + strEndingText;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 2, 0, 0);
            params.gravity = Gravity.CENTER;
            secondIntro.setLayoutParams(params);
            secondIntro.setTextSize(12);
            secondIntro.setTypeface(null, Typeface.BOLD);
            secondIntro.setText(strMyResponse);
        }
        else if ((loungeStep == 3) || (loungeStep == 4)) {
            // No retry check here, because the first column's branch already set both retry
            // images.
            secondIntro.setTextSize(12);
            secondIntro.setTypeface(null, Typeface.BOLD);
            String strMyResponse = secondRecord.getString("string_ment1");
            strMyResponse = "내 질문의 답변 : \n" + strMyResponse;
            secondIntro.setText(strMyResponse);
        }
        else {
            secondIntro.setText((String) secondUser.getString("pf_myintro"));
        }

        secondAge.setText(Integer.toString(secondUser.getInt("pf_age")));
        secondHeight.setText(Integer.toString(secondUser.getInt("pf_height")));
        secondCity.setText(secondUser.getString("pf_city"));
        secondJob.setText((String) secondUser.getString("pf_job"));

        secondCatXp.setText(Integer.toString(secondUser.getInt("xp_cat")));
        secondDogXp.setText(Integer.toString(secondUser.getInt("xp_dog")));
        secondLoveXp.setText(Integer.toString(secondUser.getInt("xp_love")));
        secondFriendXp.setText(Integer.toString(secondUser.getInt("xp_friend")));
        secondFlowerXp.setText(Integer.toString(secondUser.getInt("xp_flower")));
        secondLuckXp.setText(Integer.toString(secondUser.getInt("xp_luck")));
        secondSunXp.setText(Integer.toString(secondUser.getInt("xp_sun")));
        secondLakeXp.setText(Integer.toString(secondUser.getInt("xp_lake")));

        // Any member_status other than 1 may have its xp labels replaced by showFirstStats.
        if (firstUser.getInt("member_status") !=1) {
            showFirstStats();
        }

        if (secondUser.getInt("member_status") !=1) {
            showSecondStats();
        }

        // The photo is fetched asynchronously; until done runs, or if the fetch or the decode
        // fails, the button keeps its layout image.
        ParseFile thumbnail1 = (ParseFile) firstUser.get("imgFile1");
        if (thumbnail1 != null) {
            thumbnail1.getDataInBackground(new GetDataCallback() {

                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        try {
                            // decodeByteArray returns null for bytes it cannot decode, and the
                            // button then gets a null bitmap.
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            firstPhotoButton.setScaleType(ImageView.ScaleType.FIT_XY);

                            if (loungeStep < 2) {
                                firstPhotoButton.setImageBitmap(bmp);
                            }
                            else {
                                firstPhotoButton.setImageBitmap(bmp);
                            }
                        }
                        catch (Exception ex) {
                            // Exceptions are dropped, so a failed decode leaves the button as it
                            // was.
                            ;
                        }
                    }
                }
            });
        }

        // The local variable is reused for the second user; each callback keeps its own file
        // reference.
        thumbnail1 = (ParseFile) secondUser.get("imgFile1");
        if (thumbnail1 != null) {
            thumbnail1.getDataInBackground(new GetDataCallback() {

                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        try {
                            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            secondPhotoButton.setScaleType(ImageView.ScaleType.FIT_XY);

                            if (loungeStep < 2) {
                                secondPhotoButton.setImageBitmap(bmp);
                            }
                            else {
                                secondPhotoButton.setImageBitmap(bmp);
                            }
                        }
                        catch (Exception ex) {
                            ;
                        }
                    }
                }
            });
        }
    }


    /**
     * Photo taps set up AppConfig and fall through to the shared launch code at the end; detail
     * taps start the profile screen and return early, and any other view returns without doing
     * anything.
     */
    @Override
    public void onClick(View v) {
        Intent intentAlldating = null;

        if (v.getId() == R.id.ctrl_pfImage_first) {
            // The first photo tap wins; later taps return before AppConfig is touched.
            if (clicking) {
                return;
            }
            clicking = true;

            // Steps 0 and 1 use the first popup and write the records only when the step is above
            // 0; steps 2 and above always write them and use the next popup.
            if (loungeStep < 2) {
                intentAlldating = new Intent(this, View_Select_FirstPopupActivity.class);

                AppConfig applicationLevelVar = AppConfig.getInstance();
                applicationLevelVar.setPartnerUser(firstUser);
                applicationLevelVar.setMyUser(secondUser);
                if (loungeStep > 0) {
                    applicationLevelVar.setMatchObject(firstRecord);
                    applicationLevelVar.setChatRoom(secondRecord);
                }
            }
            else {
                intentAlldating = new Intent(this, View_Select_NextPopupActivity.class);

                AppConfig applicationLevelVar = AppConfig.getInstance();
                applicationLevelVar.setPartnerUser(firstUser);
                applicationLevelVar.setMyUser(secondUser);
                applicationLevelVar.setMatchObject(firstRecord);
                applicationLevelVar.setChatRoom(secondRecord);
            }
        }
        else if (v.getId() == R.id.ctrl_pfImage_second) {
            if (clicking) {
                return;
            }
            clicking = true;

            // The roles are swapped: the tapped second user becomes the partner and secondRecord
            // the match object, so the popup always sees the tapped user in the partner slot.
            if (loungeStep < 2) {
                intentAlldating = new Intent(this, View_Select_FirstPopupActivity.class);

                AppConfig applicationLevelVar = AppConfig.getInstance();
                applicationLevelVar.setPartnerUser(secondUser);
                applicationLevelVar.setMyUser(firstUser);
                if (loungeStep > 0) {
                    applicationLevelVar.setMatchObject(secondRecord);
                    applicationLevelVar.setChatRoom(firstRecord);
                }
            }
            else {
                intentAlldating = new Intent(this, View_Select_NextPopupActivity.class);

                AppConfig applicationLevelVar = AppConfig.getInstance();
                applicationLevelVar.setPartnerUser(secondUser);
                applicationLevelVar.setMyUser(firstUser);
                applicationLevelVar.setMatchObject(secondRecord);
                applicationLevelVar.setChatRoom(firstRecord);
            }
        }
        else if (v.getId() == R.id.ctrl_btn_pf_detail_first) {
            // The detail button does not set clicking or finish, so the user comes back here from
            // the profile screen.
            Intent intent = new Intent(this, View_UserProfileActivity.class);

            Bundle extras = new Bundle();
            extras.putInt("iLounge_step", loungeStep);
            // Only step 4 adds is_hide_friend_request = 1; at other steps the key is absent.
            if (loungeStep == 4)
                extras.putInt("is_hide_friend_request", 1);
            extras.putBoolean("bDetailUser", false);

            intent.putExtras(extras);

            // setTargetUser runs before startActivity, so the profile screen finds the tapped user
            // in AppConfig.
            AppConfig.getInstance().setTargetUser(firstUser);
            startActivity(intent);
            return;
        }
        else if (v.getId() == R.id.ctrl_btn_pf_detail_second) {
            Intent intent = new Intent(this, View_UserProfileActivity.class);

            Bundle extras = new Bundle();
            extras.putInt("iLounge_step", loungeStep);
            if (loungeStep == 4)
                extras.putInt("is_hide_friend_request", 1);
            extras.putBoolean("bDetailUser", false);

            intent.putExtras(extras);

            AppConfig.getInstance().setTargetUser(secondUser);
            startActivity(intent);
            return;
        }
        else
            return;

        // Reached only from the two photo branches, which are the only ones that leave
        // intentAlldating non-null.
        Bundle extras = new Bundle();
        extras.putInt("iStepLounge", loungeStep);
        // Type 0 marks a photo-tap launch, and openPopup sends 1 instead.
        extras.putInt("iPopupType", 0);

        intentAlldating.putExtras(extras);

        // Same launch pattern as openPopup: the popup is kept out of history and this screen
        // finishes.
        intentAlldating.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intentAlldating);
        finish();
    }

    /**
     * Returns the absolute value as decimal text, for example -42 gives "42"; the catch falls back
     * to "0".
     */
    public String absToString(int iOrg) {
        String strOutput;
        try {
            strOutput = Integer.toString(Math.abs(iOrg));
        } catch (Exception e) {
            strOutput = "0";
        }

        return strOutput;
    }

    /**
     * Maps ment_number to a label: 1 to 6 each have their own label, 7 and 101 give the same label
     * as the starting value, and 0, negative numbers and any other value give "천사".
     */
    String getCategoryLabel(int iCatCode) {
        String strCatName = "인연";
        // 꽃
        if (iCatCode == 1)
            strCatName = "꽃";
            // 행운
        else if (iCatCode == 2)
            strCatName = "행운";
            // 설렘
        else if (iCatCode == 3)
            strCatName = "설렘";
            // 사람
        else if (iCatCode == 4)
            strCatName = "사람";
            // 친구
        else if (iCatCode == 5)
            strCatName = "친구";
            // 별
        else if (iCatCode == 6)
            strCatName = "별";
        else if (iCatCode == 7)
            strCatName = "인연";
        else if (iCatCode == 101)
            strCatName = "인연";
        else
            strCatName = "천사";

        // Every path assigns a label, so the method never returns null.
        return strCatName;
    }

    /**
     * Replaces the first user's xp labels with eight values taken from decodeHexValues of their
     * InstallationId. It does this only when the stored xp_love is not positive and the id is long
     * enough. Any exception leaves the labels as bindProfiles set them.
     */
    public void showFirstStats() {
        try {

            // A positive stored xp_love means the stored values already shown are kept.
            if (firstUser.getInt("xp_love") > 0) {
                return;
            }

            // 경험치가 없는 회원은 설치 ID에서 얻은 값을 보여준다
            String strInstall = firstUser.getString("InstallationId");
            // The id must be at least 9 characters long; null or shorter ids keep the stored
            // labels.
            if ((strInstall == null) || (strInstall.length() <= 8))
                return;

            // A null result stops the method before any label changes.
            ArrayList<Integer> chars = AppConfig.getInstance().decodeHexValues(strInstall);
            int iCatXp = 0;
            int iDogXp = 0;
            int iLoveXp = 0;
            int iFriendXp = 0;
            int iFlowerXp = 0;
            int iSunXp = 0;
            int iLakeXp = 0;
            int iLuckXp = 0;
            if (chars == null) {
                return;
            }

            // All eight entries are read before any label is set, so a list with fewer than eight
            // entries throws into the catch and no label changes. Index 5 feeds luck and index 6
            // feeds sun.
            iCatXp = chars.get(0);
            iDogXp = chars.get(1);
            iLoveXp = chars.get(2);
            iFriendXp = chars.get(3);
            iFlowerXp = chars.get(4);
            iLuckXp = chars.get(5);
            iSunXp = chars.get(6);
            iLakeXp = chars.get(7);

            // Each value is shown as its absolute value through absToString.
            firstCatXp.setText(absToString(iCatXp));
            firstDogXp.setText(absToString(iDogXp));
            firstLoveXp.setText(absToString(iLoveXp));
            firstFriendXp.setText(absToString(iFriendXp));
            firstFlowerXp.setText(absToString(iFlowerXp));
            firstLuckXp.setText(absToString(iLuckXp));
            firstSunXp.setText(absToString(iSunXp));
            firstLakeXp.setText(absToString(iLakeXp));
        }

        catch (Exception e) {
            // Swallowing the exception keeps bindProfiles going even when the id or the list
            // cannot be used.
            return;
        }
    }


    /**
     * Same steps as showFirstStats, applied to secondUser and the second column's xp labels.
     */
    public void showSecondStats() {
        try {
            if (secondUser.getInt("xp_love") > 0)
                return;

            String strInstall = secondUser.getString("InstallationId");
            if ((strInstall == null) || (strInstall.length() <= 8))
                return;

            // Gives the same all-or-nothing result: either all eight labels change or none does.
            ArrayList<Integer> chars = AppConfig.getInstance().decodeHexValues(strInstall);
            int iCatXp = 0;
            int iDogXp = 0;
            int iLoveXp = 0;
            int iFriendXp = 0;
            int iFlowerXp = 0;
            int iSunXp = 0;
            int iLakeXp = 0;
            int iLuckXp = 0;

            if (chars == null)
                return;


            iCatXp = chars.get(0);
            iDogXp = chars.get(1);
            iLoveXp = chars.get(2);
            iFriendXp = chars.get(3);
            iFlowerXp = chars.get(4);
            iLuckXp = chars.get(5);
            iSunXp = chars.get(6);
            iLakeXp = chars.get(7);

            secondCatXp.setText(absToString(iCatXp));
            secondDogXp.setText(absToString(iDogXp));
            secondLoveXp.setText(absToString(iLoveXp));
            secondFriendXp.setText(absToString(iFriendXp));
            secondFlowerXp.setText(absToString(iFlowerXp));
            secondLuckXp.setText(absToString(iLuckXp));
            secondSunXp.setText(absToString(iSunXp));
            secondLakeXp.setText(absToString(iLakeXp));


        } catch (Exception e) {
            // Failures leave the second column's stored xp values in place.
            return;
        }
    }
}
