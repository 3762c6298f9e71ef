/*
 * Lets the current user pick two descriptive phrases for another user and records that choice on
 * the Parse backend. onCreate reads both users and the lounge records from AppConfig and the step
 * and popup type from the intent. It then shows one of three button rows and restores the last
 * phrase picks from SharedPreferences. A confirm tap is debounced through the shared submitting
 * flag. Step 0 then creates new lounge rows and step 1 updates existing lounge records, and both
 * end in saveMentRecord. For popup types other than 0 that save chains into saveBothMentRecords,
 * which writes a second record and deducts 10 hearts; the second-row confirm instead opens a new
 * copy of this activity as type 2.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Handles its own button clicks through onClick; the back button and the two phrase buttons get
 * anonymous listeners in onCreate.
 */
public class View_Select_FirstPopupActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the last dialog created by showProgress(true); showProgress(false) dismisses whichever
     * instance this field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to this in onCreate and passed to AppConfig's dialog helpers; it is null until onCreate
     * has run.
     */
    private Activity activity;

    /**
     * Set from AppConfig.getPartnerUser() in onCreate. Its name goes into target_nickname in
     * saveMentRecord, and loadProfile shows its intro text and image.
     */
    ParseUser myUser;
    /**
     * Set from AppConfig.getMyUser() in onCreate. saveMentRecord stores its name as tr_name, and
     * saveBothMentRecords uses it as the target.
     */
    ParseUser partnerUser;

    Button mentFirstButton;
    Button mentSecondButton;
    /**
     * Filled in onCreate. Index 0 is the random-pick entry, so a phrase taken from the list always
     * has index 1 or more, and restoreSelection ignores a stored 0.
     */
    List<String> mentFirstOptions;
    /**
     * The chosen index (0 to 7) becomes mentNumber and is saved as ment_number; restoreSelection's
     * bound of 8 matches this array's length.
     */
    String[] mentSecondOptions = {"천사", "꽃", "행운", "설렘", "사람", "친구", "별", "인연"};

    TextView titleText;
    TextView introText;

    ImageView profileImage;

    // Persisted spinner selections (index-based)
    int selectedLeftIndex = 0;   // stores index of left spinner
    /**
     * Both indexes are written by the picker dialogs and saved to SharedPreferences by
     * saveSelection only after a confirm button finds both phrase buttons non-empty.
     */
    int selectedRightIndex = 0;  // stores index of right spinner

    ImageButton okButton;
    ImageButton cancelButton;
    ImageButton okButton2;
    ImageButton cancelButton2;
    ImageButton thirdOkButton;
    ImageButton thirdCancelButton;
    ImageButton backButton;

    // Duplicate-submit guard (shared across the select buttons in this activity)
    boolean submitting = false;

    /**
     * Read from the intent extra iStepLounge. 0 makes the confirm buttons create new lounge rows,
     * 1 makes them update the existing lounge records, and any other value makes neither call. It
     * also fills the number in the title.
     */
    int stepLounge;
    /**
     * Only set when popupType is 2, from strPointMentFirst sent by the parent popup;
     * saveBothMentRecords stores it as string_ment1.
     */
    String pointMentFirst;
    /**
     * Copied from the first phrase button right before a submit; saveMentRecord stores it as
     * string_ment1.
     */
    String mentFirstText;
    String mentSecondText;
    /**
     * From iPopupType: 1 shows row 2, 2 shows row 3 and reads the parent's picks, and any other
     * value shows row 1. Only 0 lets saveMentRecord finish on its own; every other value chains
     * into saveBothMentRecords.
     */
    int popupType;
    /**
     * The parent popup's mentNumber, read from m_ment_id when popupType is 2 and saved as
     * ment_number by saveBothMentRecords.
     */
    int mentId;
    /**
     * Index of the second phrase, set by its picker or by restoreSelection; it stays 0 if neither
     * runs.
     */
    int mentNumber;
    /**
     * Null at step 0, otherwise taken from AppConfig.getMatchObject(). completeSelection shows
     * error e01 when it is null.
     */
    ParseObject loungeObject;
    /**
     * Null at step 0, otherwise AppConfig.getChatRoom(). Used for the partner's side of the lounge
     * update and as the ment_number source for XP in saveBothMentRecords.
     */
    ParseObject partnerLoungeObject;
    LinearLayout selectLayout1;
    LinearLayout selectLayout2;
    LinearLayout selectLayout3;



    /**
     * Reapplies the stored picks only when both are in range: left from 1 to size-1 and right from
     * 0 to 7. Example: a stored left of 0, the default when nothing was saved, fails the first
     * test, so neither button text nor mentNumber changes. It reads mentFirstOptions and both
     * buttons, so it must run after onCreate has set them.
     */
    public void restoreSelection() {
        SharedPreferences pref = getSharedPreferences("PupupSelect_Preferences", MODE_PRIVATE);
        selectedLeftIndex  = pref.getInt("XpLeftSelectNum", 0);
        selectedRightIndex = pref.getInt("XpRightSelectNum", 0);
        if (selectedLeftIndex > 0 && selectedLeftIndex + 1 <= mentFirstOptions.size()
                && selectedRightIndex >= 0 && selectedRightIndex + 1 <= 8) {
            String titleLeft = mentFirstOptions.get(selectedLeftIndex);
            String titleRight = mentSecondOptions[selectedRightIndex];
            if (titleLeft != null && titleRight != null) {
                mentFirstButton.setText(titleLeft);
                mentSecondButton.setText(titleRight);
                mentNumber = selectedRightIndex;
            }
        }
    }

    /**
     * Writes to the same preference file and keys that restoreSelection reads. commit writes
     * synchronously before returning, so a new instance opened right after sees the values.
     */
    public void saveSelection() {
        SharedPreferences.Editor editor =
                getSharedPreferences("PupupSelect_Preferences", MODE_PRIVATE).edit();
        editor.putInt("XpLeftSelectNum", selectedLeftIndex);
        editor.putInt("XpRightSelectNum", selectedRightIndex);
        editor.commit();
    }

    /**
     * Clears the debounce flag and re-enables the four buttons that onClick disables;
     * cancelButton2 and thirdCancelButton are never disabled, so they are not touched. The failure
     * branches of the save callbacks call this so the user can retry.
     */
    private void resetSubmitting() {
        submitting = false;
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
        okButton2.setEnabled(true);
        thirdOkButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // okButton2 is only disabled while the follow-up popup is shown
        if (okButton2 != null && !okButton2.isEnabled()) {
            // On the first resume after onCreate the button is still enabled, so this branch does
            // nothing and submitting keeps its value.
            okButton2.setEnabled(true);
            submitting = false;
        }
    }

    /**
     * Send a push notification to a target user.
     */
    public static void notifyTargetUser(ParseUser targetUser) {
        // Calls the sendPushToTarget cloud function with the target's object id and a fixed
        // message. The call runs in the background, so the caller goes on without waiting, and a
        // failure only reaches the callback below.
        HashMap<String, Object> callParams = new HashMap<>();
        callParams.put("targetUserId", targetUser.getObjectId());
        callParams.put("message", "알림이 도착했습니다. [1단계]");
        ParseCloud.callFunctionInBackground("sendPushToTarget", callParams, new FunctionCallback<String>() {
            @Override
            public void done(String response, ParseException e) {
                if (e != null) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * Send completion data to server for both users (step 2+).
     * Sets mr_name on the lounge record and increments the current user's XP.
     */
    public void completeSelection(final int step, final boolean sendGender) {

        // Resets three AppConfig flags keyed by classPrefix plus 1, 2 and 3 before any server
        // write, so they are cleared even if the lounge save later fails.
        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "1", false, activity);
        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "2", false, activity);
        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "3", false, activity);

        // Update the lounge record: set mr_name and mark as selected
        if (loungeObject != null) {
            // These three values reach the server only when saveInBackground below completes.
            // Every later step runs inside its callback, after the lounge record has saved.
            loungeObject.put("mr_name", partnerUser.getUsername());
            loungeObject.put("is_result_selected", 2);
            loungeObject.put("is_new_lounge", false);
            loungeObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    if (e == null) {
                        ParseUser me = ParseUser.getCurrentUser();

                        // Increment my XP based on the lounge record's ment_number
                        if (step == 2 || step == 3) {
                            // Maps ment_number to an XP column: 1 flower, 2 luck, 3 love, 4 sun, 5
                            // friend, 6 dog, 7 cat, and anything else, including 0 from the first
                            // second-phrase entry, lake. Example: a stored 3 adds one to xp_love
                            // and one to xp_total.
                            int mentNum = loungeObject.getInt("ment_number");
                            String xpField = (mentNum == 1) ? "xp_flower"
                                    : (mentNum == 2) ? "xp_luck"
                                    : (mentNum == 3) ? "xp_love"
                                    : (mentNum == 4) ? "xp_sun"
                                    : (mentNum == 5) ? "xp_friend"
                                    : (mentNum == 6) ? "xp_dog"
                                    : (mentNum == 7) ? "xp_cat"
                                    : "xp_lake";
                            me.increment(xpField);
                            me.increment("xp_total");
                            me.saveInBackground();
                        }

                        // For popupType 0, also update the partner's lounge record
                        if (popupType == 0) {
                            // When the partner record is missing, no ment record is saved and the
                            // chain ends with the e02 dialog; the XP step above and the push and
                            // sendGender steps below this block still run.
                            if (partnerLoungeObject == null) {
                                // No partner lounge record - report failure
                                AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setTitle("확인");
                                builder.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e02)");
                                AppConfig.getInstance().showDialogSafely(activity, builder);
                                showProgress(false);
                                resetSubmitting();
                            } else {
                                // Update partner's lounge record with my name
                                partnerLoungeObject.put("mr_name", myUser.getUsername());
                                // Sets 1 here, where the own record got 2. The save has no
                                // callback, so its result is not reported and saveMentRecord
                                // starts without waiting for it.
                                partnerLoungeObject.put("is_result_selected", 1);
                                partnerLoungeObject.put("is_new_lounge", false);
                                partnerLoungeObject.saveInBackground();
                                saveMentRecord(step);
                            }
                        } else {
                            // Types other than 0 skip the partner update here; saveMentRecord then
                            // hands off to saveBothMentRecords for them.
                            saveMentRecord(step);
                        }

                        // Send push notification to target on step 2
                        if (step == 2) {
                            // Passes myUser, the user whose profile this popup shows, as the push
                            // target.
                            notifyTargetUser(myUser);
                        }

                        if (sendGender) {
                            // Also update the partner's lounge record
                            updatePartnerLounge(step);
                            // With sendGender the partner record is also marked 2, and on step 2
                            // the partner user gets the same push.
                            if (step == 2) {
                                notifyTargetUser(partnerUser);
                            }
                        }
                    } else {
                        // The dialog is non-cancelable, so the user must tap its button; progress
                        // is hidden and the buttons are re-enabled for a retry.
                        AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setTitle("선택 보류");
                        builder.setMessage("현재 네트웍 상태가 좋지않아 선택을 보류하였습니다. 휴대폰의 인터넷에 문제가 없는지 확인해 보시기 바랍니다.\n\n[선택보류시 선택한 이성과 하트는 안전하게 유지 됩니다.]\n\n안전을 위해 어플을 종료후 다시 실행해 주시기 바랍니다.\n\n(code_7575)");
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                        showProgress(false);
                        resetSubmitting();
                    }
                }
            });
        } else {
            // e01: the step-1 path needs a lounge record from AppConfig. Without it nothing is
            // written to the server; only the flag reset above has happened.
            AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("확인");
            builder.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e01)");
            AppConfig.getInstance().showDialogSafely(activity, builder);
            showProgress(false);
            resetSubmitting();
        }
    }

    /**
     * Mark the partner's lounge record as selected,
     * with mr_name set to my user's name.
     */
    public void updatePartnerLounge(int max_step) {
        // Unlike the popupType 0 branch in completeSelection, this marks the partner record with
        // 2. The save has no callback, so nothing waits for it or reports its result.
        if (partnerLoungeObject != null) {
            partnerLoungeObject.put("mr_name", myUser.getUsername());
            partnerLoungeObject.put("is_result_selected", 2);
            partnerLoungeObject.put("is_new_lounge", false);
            partnerLoungeObject.saveInBackground();
        }
    }

    /**
     * Step-0 path. It saves a lounge row pairing myUser with the current user, and only after that
     * succeeds does it write the partner row, update the local lists and history, and save the
     * step-1 ment record. A failed first save stops everything with the code_7474 dialog.
     * sendGender decides whether the partner row is written here or in sendGenderRecord.
     */
    public void createLoungeRecord(final boolean sendGender)
    {
        final ParseUser currentUser = ParseUser.getCurrentUser();

        // The class name depends on the city code: below 2 uses dayKey, otherwise rankKey. The
        // callback and sendGenderRecord compute it the same way.
        String loungeName = AppConfig.getInstance().getCityCode() < 2 ?
                AppConfig.getInstance().dayKey : AppConfig.getInstance().rankKey;

        ParseObject loungeUserList;
        loungeUserList = new ParseObject(loungeName);
        loungeUserList.put("i", myUser.getUsername());
        loungeUserList.put("u", currentUser.getUsername());
        loungeUserList.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // Together with sendGenderRecord this writes the partner row exactly once.
                    // Without sendGender it is saved here. With sendGender and pf_gender not 1 it
                    // is saved here and sendGenderRecord skips it. With sendGender and pf_gender 1
                    // it is skipped here and sendGenderRecord saves it.
                    if (!sendGender || currentUser.getInt("pf_gender") != 1) {
                        ParseObject loungeUserList;
                        String loungeName = AppConfig.getInstance().getCityCode() < 2 ?
                                AppConfig.getInstance().dayKey : AppConfig.getInstance().rankKey;
                        loungeUserList = new ParseObject(loungeName);
                        loungeUserList.put("i", partnerUser.getUsername());
                        loungeUserList.put("u", currentUser.getUsername());
                        loungeUserList.saveInBackground();
                    }

                    // Removes both names from the lounge_f list kept by AppConfig and schedules
                    // that list to be saved; the 1.0 argument is passed through unchanged.
                    AppConfig.getInstance().removeName(myUser.getUsername(), "lounge_f", activity);
                    AppConfig.getInstance().removeName(partnerUser.getUsername(), "lounge_f", activity);
                    AppConfig.getInstance().scheduleSave("lounge_f", 1.0, activity);

                    ArrayList<String> creatHistoryList = new ArrayList<>();

                    // The names go into the local select_history and are also collected in
                    // creatHistoryList for the stats object's history array below.
                    AppConfig.getInstance().addHistory(myUser.getUsername(), "select_history", activity);
                    AppConfig.getInstance().addHistory(partnerUser.getUsername(), "select_history", activity);

                    creatHistoryList.add(myUser.getUsername());
                    creatHistoryList.add(partnerUser.getUsername());


                    // Step 1 is passed as a fixed value because this path runs only when
                    // stepLounge is 0.
                    saveMentRecord(1);

                    if (sendGender) {
                        sendGenderRecord();
                    }

                    // The stats upload is skipped when AppConfig has no stats object; addAll
                    // appends both names to its history array field.
                    if (AppConfig.getInstance().getStatsObject() != null) {
                        AppConfig.getInstance().getStatsObject().addAll("history", creatHistoryList);
                        AppConfig.getInstance().getStatsObject().saveInBackground();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.setTitle("선택 보류");
                    builder.setMessage("현재 네트웍 상태가 좋지않아 선택을 보류하였습니다. 휴대폰의 인터넷에 문제가 없는지 확인해 보시기 바랍니다.\n\n[선택보류시 선택한 이성과 하트는 안전하게 유지 됩니다.]\n\n안전을 위해 어플을 종료후 다시 실행해 주시기 바랍니다.\n\n(code_7474)");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                    showProgress(false);
                    resetSubmitting();
                }
            }
        });
    }

    /**
     * Writes the partner's lounge row only when the current user's pf_gender is 1; for any other
     * value createLoungeRecord has already written it.
     */
    public void sendGenderRecord()
    {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser.getInt("pf_gender") == 1) {
            String loungeName = AppConfig.getInstance().getCityCode() < 2 ?
                    AppConfig.getInstance().dayKey : AppConfig.getInstance().rankKey;
            ParseObject loungeUserList;
            loungeUserList = new ParseObject(loungeName);
            loungeUserList.put("i", partnerUser.getUsername());
            loungeUserList.put("u", currentUser.getUsername());
            loungeUserList.saveInBackground();
        }
    }

    /**
     * Sets the intro text at once and loads imgFile1 in the background, decoding it to a bitmap
     * sampled for 80 by 80 before showing it with centre crop. A missing file leaves the image
     * view as laid out, and any exception thrown while starting this is printed and ignored.
     */
    public void loadProfile() {
        try {
            introText.setText(myUser.getString("pf_myintro"));
            ParseFile dbViewImgFile01 = (ParseFile) myUser.get("imgFile1");
            if (dbViewImgFile01 != null) {
                dbViewImgFile01.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        // A failed download or a null decoded bitmap leaves the image unchanged.
                        if (e == null) {
                            Bitmap bitmap = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
                            if (bitmap != null) {
                                profileImage.setImageBitmap(bitmap);
                                profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a new record in the classPrefix class for the current user, aimed at myUser, with the
     * first phrase and mentNumber, marked new and not selected. For popupType 0 a success shows
     * the completion dialog; for other types it chains into saveBothMentRecords, which shows the
     * final dialog and hides the progress itself.
     */
    public void saveMentRecord(final int step) {
        ParseObject userPoint = new ParseObject(AppConfig.getInstance().classPrefix);
        userPoint.put("user_nickname", ParseUser.getCurrentUser().getUsername());
        userPoint.put("target_nickname", myUser.getUsername());
        userPoint.put("tr_name", partnerUser.getUsername());
        userPoint.put("string_ment1", mentFirstText);
        userPoint.put("is_new_lounge", true);
        userPoint.put("is_result_selected", 0);
        userPoint.put("lounge_step", step);
        userPoint.put("ment_number", mentNumber);

        userPoint.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The early return skips showProgress(false) below, so the progress dialog
                    // stays up until saveBothMentRecords finishes.
                    if (popupType != 0) {
                        saveBothMentRecords(step);
                        return;
                    }
                    String message = String.format("%s님을 선택하였습니다.", myUser.getUsername());
                    AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // The finished row is recorded first, then this popup closes, then
                            // lounge_popup_delete is broadcast for any receiver registered on that
                            // action; finish does not stop the statements after it.
                            AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());

                            finish();
                            Intent intent = new Intent("lounge_popup_delete");
                            intent.putExtra("get_popup_data", "popup_delete_ok");
                            LocalBroadcastManager.getInstance(View_Select_FirstPopupActivity.this).sendBroadcast(intent);
                        }
                    });
                    builder.setCancelable(false);
                    builder.setTitle("선택 완료");
                    builder.setMessage(message);
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle("확인");
                    builder.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e02)");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                    // Only the failure path re-enables the buttons; on success the popup closes
                    // after the dialog.
                    resetSubmitting();
                }
                showProgress(false);
            }
        });
    }

    /**
     * Saves a second record with the roles reversed: target partnerUser, tr_name myUser, the
     * parent's phrase pointMentFirst and its index mentId. Only after this save succeeds are 10
     * hearts deducted and counted as used; the failure branch leaves the heart fields untouched.
     */
    public void saveBothMentRecords(final int step) {

        ParseObject userPoint = new ParseObject(AppConfig.getInstance().classPrefix);
        userPoint.put("user_nickname", ParseUser.getCurrentUser().getUsername());
        userPoint.put("target_nickname", partnerUser.getUsername());
        userPoint.put("tr_name", myUser.getUsername());
        userPoint.put("string_ment1", pointMentFirst);
        userPoint.put("is_new_lounge", true);
        userPoint.put("is_result_selected", 0);
        userPoint.put("lounge_step", step);
        userPoint.put("ment_number", mentId);

        userPoint.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    ParseUser currentUser = ParseUser.getCurrentUser();

                    // 10 하트 차감
                    currentUser.increment("store_heart", -10);
                    // Both counters change on the same object and reach the server in the single
                    // saveInBackground below, together with any XP increment.
                    currentUser.increment("store_heart_use", 10);

                    // Increment my XP based on the partner lounge record's ment_number
                    if (partnerLoungeObject != null && (step == 2 || step == 3)) {
                        // Same ment_number-to-column mapping as completeSelection, but read from
                        // partnerLoungeObject. It is skipped when that record is null or when step
                        // is 1, the value the step-0 path passes.
                        int mentNum = partnerLoungeObject.getInt("ment_number");
                        String xpField = (mentNum == 1) ? "xp_flower"
                                : (mentNum == 2) ? "xp_luck"
                                : (mentNum == 3) ? "xp_love"
                                : (mentNum == 4) ? "xp_sun"
                                : (mentNum == 5) ? "xp_friend"
                                : (mentNum == 6) ? "xp_dog"
                                : (mentNum == 7) ? "xp_cat"
                                : "xp_lake";
                        currentUser.increment(xpField);
                        currentUser.increment("xp_total");
                    }

                    currentUser.saveInBackground();

                    // ★ 분석: 둘다선택 10하트 사용
                    String partnerNicknames = String.format("%s,%s",
                            myUser.getUsername(), partnerUser.getUsername());
                    // Logs the 10 hearts spent under both names joined by a comma; for users named
                    // a and b the string is a,b.
                    AppConfig.getInstance().logPurchaseDelayed("둘다선택", partnerNicknames, 10, 1);

                    String message = "이성이 둘다 선택 되었습니다.";
                    AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());

                            finish();
                            Intent intent = new Intent("lounge_popup_delete");
                            intent.putExtra("get_popup_data", "popup_delete_ok");
                            LocalBroadcastManager.getInstance(View_Select_FirstPopupActivity.this).sendBroadcast(intent);
                        }
                    });
                    builder.setCancelable(false);
                    builder.setTitle("선택 완료");
                    builder.setMessage(message);
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle("확인");
                    builder.setMessage("오류가 있어 둘다 선택에 실패하였습니다. \n문제가 지속될 경우 앱을 다시 실행시켜 주세요. \n하트는 소모되지 않았습니다.");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                    resetSubmitting();
                }

                // Runs on both branches and closes the progress dialog that saveMentRecord left
                // open through its early return.
                showProgress(false);
            }
        });
    }

    /**
     * With show true, creation of a ProgressDialog is handed to runOnUiThread unless the activity
     * is finishing, and its content is replaced by a bare ProgressBar. runOnUiThread runs the task
     * at once when called on the UI thread and posts it otherwise. With show false, the dialog in
     * progressDialog is dismissed through AppConfig.
     */
    public void showProgress(boolean show) {
        if (show) {
            if (!isFinishing()) {
                final Context self = this;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(self, null, null);
                        if (progressDialog != null) {
                            ProgressBar progressBar = new ProgressBar(self);
                            progressDialog.setContentView(progressBar);
                        }
                    }
                });
            }
        } else {
            if (progressDialog != null) {
                AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
            }
        }
    }

    /**
     * Dispatches by view id. The first confirm, row-1 cancel and third confirm buttons check both
     * phrase buttons, save the picks, show progress and start the step-0 or step-1 chain. The
     * second confirm opens a new copy of this activity as popup type 2. The other two cancel
     * buttons go back, the third after a confirmation.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ctrl_btn_ok) {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // member_status 0 blocks the action with a dialog whose text depends on pf_gender.
            // This return comes before the debounce, so submitting is left unchanged.
            if (currentUser.getInt("member_status") == 0) {
                AlertDialog.Builder builder;
                if (currentUser.getInt("pf_gender") == 1) {
                    builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setTitle("체험버전 안내");
                    builder.setMessage("회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.");
                } else {
                    builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setTitle("조금만 기다려주세요.");
                    builder.setMessage("회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.");
                }
                AppConfig.getInstance().showDialogSafely(activity, builder);
                return;
            }

            // Debounce duplicate 'okButton' taps
            if (submitting) return;
            // Set before the check so that a second tap during the async chain returns early. The
            // empty-text branch clears it again, and the save chain clears it on failure.
            submitting = true;
            okButton.setEnabled(false);

            // Empty text on either phrase button means nothing was picked or restored yet.
            if (mentFirstButton.getText().length() >= 1 && mentSecondButton.getText().length() >= 1) {
                // Persist current spinner selection
                saveSelection();
                mentFirstText = mentFirstButton.getText().toString();
                mentSecondText = mentSecondButton.getText().toString();
                showProgress(true);
                // Step 0 creates new lounge rows and step 1 completes step 2 on the existing
                // records. sendGender is false, so the partner row is written inside
                // createLoungeRecord, and completeSelection skips the extra partner update and
                // second push.
                if (stepLounge == 0) {
                    createLoungeRecord(false);
                } else if (stepLounge == 1) {
                    completeSelection(2, false);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                builder.setTitle("확인");
                builder.setMessage("빈칸을 클릭하여 상대방의 이미지를 선택해 주세요.");
                AppConfig.getInstance().showDialogSafely(activity, builder);
                okButton.setEnabled(true);
                submitting = false;
            }
        }else if (v.getId() == R.id.ctrl_btn_ok_02) {
            // Debounce duplicate taps
            if (submitting) return;
            submitting = true;
            okButton2.setEnabled(false);

            if (mentFirstButton.getText().length() >= 1 && mentSecondButton.getText().length() >= 1) {
                // Persist current spinner selection
                saveSelection();
                mentFirstText = mentFirstButton.getText().toString();
                mentSecondText = mentSecondButton.getText().toString();

                // Opens another instance of this activity as popup type 2 instead of calling the
                // server, so submitting and okButton2 stay set until onResume re-enables them when
                // this instance comes back to the front.
                Intent myintent = new Intent(View_Select_FirstPopupActivity.this, View_Select_FirstPopupActivity.class);
                AppConfig appDataStore = AppConfig.getInstance();
                // The child reads myUser from getPartnerUser and partnerUser from getMyUser, so
                // storing them this way swaps the two roles there. Example: here myUser A and
                // partnerUser B become myUser B and partnerUser A in the child.
                appDataStore.setPartnerUser(partnerUser);
                appDataStore.setMyUser(myUser);

                if (stepLounge > 0) {
                    // Same swap for the records: the child's loungeObject becomes this
                    // partnerLoungeObject and its partnerLoungeObject becomes this loungeObject.
                    // At step 0 the child sets both to null anyway.
                    appDataStore.setMatchObject(partnerLoungeObject);
                    appDataStore.setChatRoom(loungeObject);
                }

                Bundle bundle = new Bundle();
                // In the child, strPointMentFirst and m_ment_id become pointMentFirst and mentId,
                // and iPopupType 2 shows the third row.
                bundle.putInt("iStepLounge", stepLounge);
                bundle.putInt("iPopupType", 2);
                bundle.putString("strPointMentFirst", mentFirstText);
                bundle.putString("strPointMentSecond", mentSecondText);
                bundle.putInt("m_ment_id", mentNumber);

                myintent.putExtras(bundle);
                startActivity(myintent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                builder.setTitle("확인");
                builder.setMessage("빈칸을 클릭하여 상대방의 이미지를 선택해 주세요.");
                AppConfig.getInstance().showDialogSafely(activity, builder);
                okButton2.setEnabled(true);
                submitting = false;
            }
        } else if (v.getId() == R.id.ctrl_btn_ok_03) {
            // Debounce duplicate taps
            if (submitting) return;
            submitting = true;
            thirdOkButton.setEnabled(false);

            if (mentFirstButton.getText().length() >= 1 && mentSecondButton.getText().length() >= 1) {
                // Persist current spinner selection
                saveSelection();

                // Requires at least 10 hearts on the cached current user, the amount
                // saveBothMentRecords deducts. The picks were already saved to preferences before
                // this check.
                if (ParseUser.getCurrentUser().getInt("store_heart") < 10) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle("확인");
                    builder.setMessage("이성을 둘다 선택하기 위한 하트가 부족합니다.");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                    thirdOkButton.setEnabled(true);
                    submitting = false;
                    return;
                }

                mentFirstText = mentFirstButton.getText().toString();
                mentSecondText = mentSecondButton.getText().toString();
                showProgress(true);
                // Same step dispatch as the first confirm but with sendGender true: at step 1 it
                // adds the partner lounge update and the second push, and at step 0 it lets
                // sendGenderRecord decide about the partner row.
                if (stepLounge == 0) {
                    createLoungeRecord(true);
                } else if (stepLounge == 1) {
                    completeSelection(2, true);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                builder.setTitle("확인");
                builder.setMessage("빈칸을 클릭하여 상대방의 이미지를 선택해 주세요.");
                AppConfig.getInstance().showDialogSafely(activity, builder);
                thirdOkButton.setEnabled(true);
                submitting = false;
            }
        } else if (v.getId() == R.id.ctrl_btn_cancel) {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser.getInt("member_status") == 0) {
                AlertDialog.Builder builder;
                if (currentUser.getInt("pf_gender") == 1) {
                    builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setTitle("체험버전 안내");
                    builder.setMessage("회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.");
                } else {
                    builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.setTitle("조금만 기다려주세요.");
                    builder.setMessage("회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.");
                }
                AppConfig.getInstance().showDialogSafely(activity, builder);
                return;
            }

            // Debounce duplicate 'cancelButton' taps
            if (submitting) return;
            submitting = true;
            cancelButton.setEnabled(false);

            // Same check, saves and step dispatch as the first confirm button, with sendGender
            // false.
            if (mentFirstButton.getText().length() >= 1 && mentSecondButton.getText().length() >= 1) {
                // Persist current spinner selection
                saveSelection();
                mentFirstText = mentFirstButton.getText().toString();
                mentSecondText = mentSecondButton.getText().toString();
                showProgress(true);
                if (stepLounge == 0) {
                    createLoungeRecord(false);
                } else if (stepLounge == 1) {
                    completeSelection(2, false);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
                builder.setTitle("확인");
                builder.setMessage("빈칸을 클릭하여 상대방의 이미지를 선택해 주세요.");
                AppConfig.getInstance().showDialogSafely(activity, builder);
                cancelButton.setEnabled(true);
                submitting = false;
            }

            // Set after the if/else, so the flag is raised whether or not the check passed; only
            // the member_status return above skips it.
            AppConfig.getInstance().isRefreshing = true;
        } else if (v.getId() == R.id.ctrl_btn_cancel_02) {
            // The second row's cancel leaves at once; the debounce never disables it.
            onBackPressed();
        } else if (v.getId() == R.id.ctrl_btn_cancel_03) {
            // Asks for confirmation first; only the positive button leaves through onBackPressed,
            // and the negative one just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);
            builder.setPositiveButton("선택취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    onBackPressed();
                }
            })
                    .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.setTitle("확인");
            builder.setMessage("이성 둘다선택을 취소하시겠 습니까?");
            AppConfig.getInstance().showDialogSafely(activity, builder);
        }
    }

    /**
     * Reads users and records from AppConfig and step and type from the intent, then wires the
     * views. The order matters: loadProfile and restoreSelection at the end use views and the
     * option list set earlier.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_select_first_popup);

        // Apply pastel pink status bar for this screen
        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

        // Must be set before any click or callback passes activity to AppConfig's dialog helpers.
        this.activity = View_Select_FirstPopupActivity.this;

        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Options for the first ment selector (index 0 picks at random)
        mentFirstOptions = Arrays.asList(
                "랜덤 선택","알아가고 싶은","천천히 알아가고 싶은","훈훈한","느낌 좋은","믿음직스러운",
                "친해지고 싶은","스마트해 보이는","친절해 보이는",  "능력 있어 보이는" ,"마음이 넓은","긍정적인", "멋진",
                "이야기를 잘 들어줄 것 같은","매력적인","착해 보이는", "아름다운","아직 잘 몰라서", "조금 더 지켜보고 싶은",
                "귀여운","비타민 같은", "미소 짓게 만드는", "진실되게 다가가고픈","다가가고 싶은",
                "먼저 다가와 줬으면 하는", "눈이 예쁜","시작부터 느낌 좋은", "슬며시 다가온", "부담 없이 보고 싶은",
                "바람에 실려온", "정말 운명 같은", "같이 산책하고 싶은", "이것도 인연이라서","매혹적인",
                "꼭 한번 보고 싶은", "그린라이트를 켜고 싶은", "마음이 따뜻한", "같이 있으면 재밌을 것 같은",
                "이름이 궁금한","햇살 비친 아침의", "따스한 커피 같은", "달달한 핫초코 같은",
                "자꾸만 생각나는", "팔로잉 하고픈", "가장 완벽한", "어릴 때부터 예뻤을 것 같은", "남부럽지 않은",
                "용기 내어보고 싶은","친구 삼고 싶은", "너무 예쁜", "태어나서 처음으로",  "보고 있으면 떨리는",
                "정말 잡고 싶은", "날개 없는","지금까지 만나본 적 없는", "소중한","아기", "예쁜", "눈부신",
                "생각만 해도 좋은", "아름답게 빛나는", "너무 늦지 않게 잡고 싶은","좋은 일이 생길 것 같은",
                "이슬만 먹고 살 것 같은", "빛나는 불빛보다 더 밝은", "이 사람이 아니면 안 될 거 같은","지켜주고 싶은",
                "무엇보다 예쁜", "놓치고 싶지 않은", "한마디로 담지 못할",  "티 없이 맑은", "오래 보고 싶은",
                "순수해 보이는", "인기 있어 보이는"
        );

        // myUser comes from getPartnerUser and partnerUser from getMyUser; a popup opened through
        // okButton2 stores them so that these reads give it the reversed pair.
        AppConfig appDataStore = AppConfig.getInstance();
        myUser = appDataStore.getPartnerUser();
        partnerUser = appDataStore.getMyUser();
        Bundle bundle = this.getIntent().getExtras();
        stepLounge = bundle.getInt("iStepLounge");
        popupType = bundle.getInt("iPopupType");
        // At step 0 no lounge records exist yet, so both stay null and the step-0 path creates
        // rows instead of updating them.
        if (stepLounge == 0) {
            loungeObject = null;
            partnerLoungeObject = null;
        } else {
            loungeObject = appDataStore.getMatchObject();
            partnerLoungeObject = appDataStore.getChatRoom();
        }

        selectLayout1 = (LinearLayout) findViewById(R.id.layout_select_btn_01);
        selectLayout2 = (LinearLayout) findViewById(R.id.layout_select_btn_02);
        selectLayout3 = (LinearLayout) findViewById(R.id.layout_select_btn_03);

        if (popupType == 1) {
            selectLayout1.setVisibility(View.GONE);
            selectLayout2.setVisibility(View.VISIBLE);
            selectLayout3.setVisibility(View.GONE);
        } else if (popupType == 2) {
            // Only popup type 2 reads the parent's phrase and index; the other types leave
            // pointMentFirst null and mentId 0.
            pointMentFirst = bundle.getString("strPointMentFirst");
            bundle.getString("strPointMentSecond");
            mentId = bundle.getInt("m_ment_id");

            selectLayout1.setVisibility(View.GONE);
            selectLayout2.setVisibility(View.GONE);
            selectLayout3.setVisibility(View.VISIBLE);
        } else {
            selectLayout1.setVisibility(View.VISIBLE);
            selectLayout2.setVisibility(View.GONE);
            selectLayout3.setVisibility(View.GONE);
        }

        mentFirstButton = (Button) findViewById(R.id.ctrl_spinner_btn_ment_first);
        mentFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] groups = new String[mentFirstOptions.size()];
                groups = mentFirstOptions.toArray(groups);

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Select_FirstPopupActivity.this,
                        android.R.layout.simple_spinner_dropdown_item,
                        groups);
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);

                builder.setTitle("상대방의 이미지를 선택해주세요.")
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Entry 0 picks a random phrase from the rest. nextInt(max)
                                // returns 0 to max-1, and adding 1 gives 1 to size-1. Example:
                                // with 5 options max is 4 and the result is 1 to 4, so entry 0
                                // itself is never chosen.
                                if (which == 0) {
                                    int min = 1;
                                    int max = mentFirstOptions.size() - 1;
                                    int number = new Random().nextInt(max) + min;
                                    mentFirstButton.setText(mentFirstOptions.get(number));
                                    selectedLeftIndex = number; // persist selected index
                                } else {
                                    mentFirstButton.setText(mentFirstOptions.get(which));
                                    selectedLeftIndex = which; // persist selected index
                                }
                            }
                        });
                builder.create().show();
            }
        });

        mentSecondButton = (Button) findViewById(R.id.ctrl_spinner_btn_ment_second);
        mentSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists the fixed array directly, so which is always a valid index into
                // mentSecondOptions.
                String[] groups = mentSecondOptions;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Select_FirstPopupActivity.this,
                        android.R.layout.simple_spinner_dropdown_item,
                        groups);

                AlertDialog.Builder builder = new AlertDialog.Builder(View_Select_FirstPopupActivity.this);

                builder.setTitle("상대방의 이미지를 선택해주세요.")
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                selectedRightIndex = which; // persist selected index
                                mentSecondButton.setText(groups[which]);
                                // The picked index becomes ment_number in saved records; an index
                                // of 0 falls through to the default xp_lake column in the XP
                                // mapping.
                                mentNumber = which;
                            }
                        });
                builder.create().show();
            }
        });

        introText = (TextView) findViewById(R.id.ctrl_lb_Profile_MyIntro_text);
        profileImage = (ImageView) findViewById(R.id.ctrl_pfImage);
        // All six row buttons route to this activity's onClick; only the row chosen by popupType
        // is visible.
        okButton = (ImageButton) findViewById(R.id.ctrl_btn_ok);
        okButton.setOnClickListener(this);
        cancelButton = (ImageButton) findViewById(R.id.ctrl_btn_cancel);
        cancelButton.setOnClickListener(this);
        okButton2 = (ImageButton) findViewById(R.id.ctrl_btn_ok_02);
        okButton2.setOnClickListener(this);
        cancelButton2 = (ImageButton) findViewById(R.id.ctrl_btn_cancel_02);
        cancelButton2.setOnClickListener(this);
        thirdOkButton = (ImageButton) findViewById(R.id.ctrl_btn_ok_03);
        thirdOkButton.setOnClickListener(this);
        thirdCancelButton = (ImageButton) findViewById(R.id.ctrl_btn_cancel_03);
        thirdCancelButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.ctrl_text_navigation_title);
        // The title shows stepLounge as is, so the first step shows 0.
        String strTitle = String.format("%d단계 선택", stepLounge);
        titleText.setText(strTitle);

        // Needs introText and profileImage, which are found just above.
        loadProfile();

        // Restore spinner selections from SharedPreferences
        restoreSelection();
    }
}
