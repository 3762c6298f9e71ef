/*
 * Shows a partner's profile photo, self-introduction and a message box, and lets the current user
 * either send that partner a friend request or, when opened with popup type 1, accept or reject a
 * request already received. onCreate takes the partner user and the pending request object from
 * the AppConfig singleton, sets heartCost from the current user's gender field, and shows one of
 * two button rows. Sending runs onClick, then a confirmation dialog, then sendFriendRequest, which
 * saves a new request object, charges hearts and records history. Accepting runs onClick, then
 * acceptFriendRequest, then makeFriends. The busy flag and the disabled OK buttons block repeat
 * taps while a save is in flight, and failed saves re-enable them.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.HashMap;
import java.util.List;

public class View_FriendRequestActivity extends Activity implements View.OnClickListener {

    /**
     * Both are set to this in onCreate, so anonymous callbacks can build dialogs without writing
     * View_FriendRequestActivity.this.
     */
    private Activity activity;
    private Context context;

    // 컨트롤 정의
    TextView titleText, introText, messageLabel, descText;

    /**
     * okButton and cancelButton drive the send mode; okButton2 accepts and cancelButton2 rejects
     * in the received-request mode.
     */
    ImageButton backButton, okButton, cancelButton, okButton2, cancelButton2;
    LinearLayout selectBtnLayout1, selectBtnLayout2;
    EditText answerEdit;
    ImageView profileImage;

    // 변수 정의
    int popupType;
    int heartCost;             // pf_gender가 1이면 25개, 아니면 15개 소모
    String answer;
    /**
     * The partner, not the current user. sendFriendRequest and onClick declare a local user for
     * the current user that hides this field, which is why those methods write
     * View_FriendRequestActivity.this.user to reach the partner.
     */
    ParseUser user;
    /**
     * Its "result" field holds 0 when a request is created, 1 once accepted and 2 once rejected.
     */
    ParseObject pendingRequest;
    /**
     * Set before any network work starts and cleared only on failure or cancel paths; success
     * paths end by finishing the activity instead.
     */
    boolean busy = false;


    /**
     * Asks the sendPushToTarget cloud function to push a fixed notice to the target, identified by
     * objectId. It runs in the background and touches no UI, which is why it can be static.
     */
    public static void notifyTargetUser(ParseUser targetUser) {

        HashMap<String, String> params = new HashMap<>();

        params.put("targetUserId", targetUser.getObjectId());
        params.put("message","[알림] 새로운 친구가 등록 되었습니다!");

        ParseCloud.callFunctionInBackground("sendPushToTarget", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {
                if(e != null) {
                    String message = e.getMessage();
                }
            }
        });
    }


    /**
     * Records the acceptance first, and calls makeFriends only from the successful save callback,
     * so friend records are written only after result 1 reaches the server. If the save fails, the
     * dialog is shown and okButton2 and busy are reset so the user can tap accept again.
     */
    public void acceptFriendRequest() {

        // 1단계: 승인결과 업로드
        if (pendingRequest != null) {
            pendingRequest.put("result", 1);

            pendingRequest.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.setTitle("선택 실패");
                        builder.setMessage("네트워크 오류가 있어 친구수락에 실패하였습니다.\n문제가 지속될 경우 앱을 다시 실행시켜 주세요. (code_179)");
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                        okButton2.setEnabled(true);
                        busy = false;
                    }
                    else {
                        // 맺어지기 단계 실행 (친구 신청한 상대 & 받은 사람 모두 친구등록)
                        makeFriends();
                    }
                }
            });

        }
        else {
            // Reached when AppConfig had no match object. This branch leaves busy and okButton2 as
            // onClick set them.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setTitle("확인");
            builder.setMessage("오류가 있어 친구수락에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e117)");
            AppConfig.getInstance().showDialogSafely(activity, builder);
        }
    }


    /**
     * Creates the request in the class named by AppConfig's cityName field, with sender and target
     * usernames, the typed message and result 0. Only after that save succeeds does it charge
     * hearts and write the history entries, so a failed request costs nothing. The success dialog
     * cannot be cancelled, and its button finishes the activity.
     */
    public void sendFriendRequest() {
        // 친구에게 신청하기 단계

        ParseObject pendingRequestObj = new ParseObject(AppConfig.getInstance().cityName);

        pendingRequestObj.put("user_nickname",ParseUser.getCurrentUser().getUsername());
        pendingRequestObj.put("target_nickname", user.getUsername());

        // The message typed here is stored on the request and also saved to preferences, so
        // onCreate can pre-fill it the next time a request is sent.
        answer = answerEdit.getText().toString();

        // 답변을 Preference에 저장하기
        if (answer != null) {
            pendingRequestObj.put("ment",answer);
            SharedPreferences pref = activity.getSharedPreferences("FriendRequest_Preferences", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("friend_request_answer", answer);
            // commit writes synchronously, so the saved message is in place before the network
            // save starts.
            editor.commit();
        }

        pendingRequestObj.put("result", 0);

        try {
            // Hides the soft keyboard before the result dialogs appear. Any exception is only
            // logged, so a keyboard problem never stops the request from being saved.
            if (activity.getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        pendingRequestObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                AlertDialog.Builder builder;

                if (e != null) {
                    // 친구 신청에 실패 했으면...
                    builder = new AlertDialog.Builder(context);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setTitle("확인");
                    builder.setMessage("오류가 있어 친구신청에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e79)");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                    okButton.setEnabled(true);
                    busy = false;
                }
                else {
                    // 친구 신청에 성공 했으면...

                    try {
                        // The current user, who pays the hearts, hiding the partner field of the
                        // same name.
                        ParseUser user = ParseUser.getCurrentUser();
                        // 1. 하트 차감하기
                        user.increment("store_heart", -heartCost);
                        // Moves heartCost from the balance into the usage counter. For example, 40
                        // hearts with a cost of 25 leaves store_heart at 15 and raises
                        // store_heart_use by 25.
                        user.increment("store_heart_use", heartCost);
                        // save() blocks inside the callback and throws ParseException on failure.
                        // The catch below then shows e679, although the request object itself was
                        // already saved.
                        user.save();

                        // 2. 사용 내역 기록하기
                        String cost = String.format("%s", View_FriendRequestActivity.this.user.getUsername());
                        // Logs the purchase under the label 친구신청, with the partner's username as
                        // the detail string, heartCost as the amount and a quantity of 1.
                        AppConfig.getInstance().logPurchaseDelayed("친구신청", cost, heartCost, 1);

                        AppConfig.analyticsEnabled = false;

                       // 3. history에 추가하기
                        String storageKey = "";

                        // A city code below 2 writes the record to the class named by dayKey, and
                        // any other code writes it to the class named by rankKey. In both cases
                        // "i" holds the partner and "u" holds the current user.
                        if (AppConfig.getInstance().getCityCode() < 2) {
                            storageKey = AppConfig.getInstance().dayKey;
                        }
                        else {
                            storageKey = AppConfig.getInstance().rankKey;
                        }

                        ParseObject object = new ParseObject(storageKey);

                        object.put("i", View_FriendRequestActivity.this.user.getUsername());
                        object.put("u", user.getUsername());

                        // Fire-and-forget: the completion dialog does not wait for this save or
                        // learn whether it failed.
                        object.saveInBackground();

                        List<String> data = new ArrayList<String>();

                        // Adds the partner's username to the local select_history list.
                        AppConfig.getInstance().addHistory(View_FriendRequestActivity.this.user.getUsername(), "select_history", activity);

                        data.add(View_FriendRequestActivity.this.user.getUsername());

                        // With no stats object, only the local history above is updated. Otherwise
                        // the partner's name is appended to the server-side "history" array.
                        if (AppConfig.getInstance().getStatsObject() != null) {
                            AppConfig.getInstance().getStatsObject().addAll("history", data);
                            AppConfig.getInstance().getStatsObject().saveInBackground();
                        }

                        // 4. 친구 신청 완료!
                        builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        // Not cancellable, so closing the screen always goes through the OK
                        // handler, which calls finish().
                        builder.setCancelable(false);
                        builder.setTitle("선택 완료");
                        builder.setMessage("친구신청이 완료 되었습니다.");
                        AppConfig.getInstance().showDialogSafely(activity, builder);

                    } catch (ParseException ex) {
                        ex.printStackTrace();

                        builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.setTitle("확인");
                        builder.setMessage("오류가 있어 친구신청에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e679)");
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                        okButton.setEnabled(true);
                        busy = false;
                    }
                }
            }
        });
    }


    /**
     * Loads only imgFile1 of the partner, decoding it sampled to 80×80 and centre-cropping it. A
     * missing file, a fetch error or a null bitmap leaves the layout's default image in place.
     */
    public void loadProfileImage() {
        ParseFile imageFile;

        imageFile = (ParseFile) user.get("imgFile1");

        if (imageFile != null) {
            imageFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, ParseException e) {
                    if (e == null) {
                        Bitmap bmp = AppConfig.decodeSampledBitmap(bytes, 80, 80);

                        if (bmp != null) {
                            profileImage.setImageBitmap(bmp);
                            profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            });
        }

    }


    /**
     * Writes two mirrored rows in the class named by AppConfig's userPhone field: current user to
     * partner, and partner to current user. Each row is flagged as a new, unblocked friend with
     * badge 1 and recall set to maxChats. Both saves run in the background, so the congratulation
     * dialog appears without waiting for them.
     */
    public void makeFriends() {

        String alertMessage = "";

        try {
            ParseObject userListObj = new ParseObject(AppConfig.getInstance().userPhone);
            ParseUser currentUser = ParseUser.getCurrentUser();

            userListObj.put("user_nickname",currentUser.getUsername());
            userListObj.put("target_nickname", user.getUsername());
            userListObj.put("last_ment","새로운 친구가 등록 되었습니다!\n먼저 대화를 신청해 보세요!" );
            userListObj.put("is_new_friend", true);
            userListObj.put("is_blocked", false);
            userListObj.put("ment_badge", 1);
            userListObj.put("recall", AppConfig.getInstance().maxChats);

            userListObj.saveInBackground();

            // The mirror row, so the partner also sees the current user in the friend list.
            ParseObject parameters = new ParseObject(AppConfig.getInstance().userPhone);

            parameters.put("user_nickname",user.getUsername());
            parameters.put("target_nickname", currentUser.getUsername());
            parameters.put("last_ment","새로운 친구가 등록 되었습니다!\n먼저 대화를 신청해 보세요!" );
            parameters.put("is_new_friend", true);
            parameters.put("is_blocked", false);
            parameters.put("ment_badge", 1);
            parameters.put("recall", AppConfig.getInstance().maxChats);

            parameters.saveInBackground();

            // 푸시 발송하기
            AppConfig.getInstance().ensureRecord(user.getUsername(), activity, this);
            // Sends the push only after ensureRecord has been called for the partner.
            notifyTargetUser(user);

            alertMessage = String.format("%s님과 친구가 되었습니다.\n\n이제 친구목록에서 먼저 대화를 신청 하시거나 상대방의 대화신청을 기다려 주세요.\n\n(친구는 한달 후 자동 삭제됩니다.)", user.getUsername());

        } catch (Exception e) {
            // On any exception in the steps above, the method returns without showing the
            // congratulation dialog.
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                try {
                    // Marks the lounge row selected earlier as finished before the popup closes.
                    AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());

                    // 팝업창 제거하기
                    finish();
                    // finish() only schedules the close, so the broadcast still goes out. It tells
                    // a local receiver listening for lounge_popup_delete to remove the popup.
                    Intent intent = new Intent("lounge_popup_delete");
                    intent.putExtra("get_popup_data", "popup_delete_ok");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                } catch (Exception e) {
                }

            }
        });
        builder.setCancelable(false);
        builder.setTitle("축하합니다.");
        builder.setMessage(alertMessage);
        AppConfig.getInstance().showDialogSafely(activity, builder);

        AppConfig.analyticsEnabled = false;
    }


    /**
     * Dispatches on the four button ids wired in onCreate. Both OK buttons check busy first, so a
     * second tap during a save is ignored.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder;

        if (v.getId() == R.id.ctrl_btn_ok) {
            if (busy) {
                return;
            }

            // Busy is set before validation, so each early return below must undo both the flag
            // and the disabled button.
            busy = true;
            okButton.setEnabled(false);

            // Requires at least two characters: "a" is rejected and "hi" passes.
            if (answerEdit.length() < 2) {
                builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setTitle("확인");
                builder.setMessage("상대방에게 보내실 친구신청 메시지를 2글자 이상 써주세요.");
                AppConfig.getInstance().showDialogSafely(activity, builder);

                okButton.setEnabled(true);
                busy = false;
                return;
            }

            ParseUser user = ParseUser.getCurrentUser();

            int hearts;
            // Reads the locally cached balance. For example, 20 hearts against a cost of 25 shows
            // the shortage dialog, and no request is created.
            hearts = user.getInt("store_heart");

            if (hearts < heartCost) {
                builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setTitle("확인");
                builder.setMessage(String.format("친구 신청을 하기 위한 하트가 부족합니다.\n\n(하트 %d개 필요)", heartCost));
                AppConfig.getInstance().showDialogSafely(activity, builder);

                okButton.setEnabled(true);
                busy = false;
                return;
            }

            // Only the positive button proceeds, leaving busy set while sendFriendRequest runs.
            // The negative button restores the button and flag. The message shows the partner's
            // name, the cost and AppConfig's maxVotes value.
            builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("신청하기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    sendFriendRequest();
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    okButton.setEnabled(true);
                    busy = false;
                }
            });
            builder.setTitle("친구 신청하기");
            builder.setMessage(String.format("친구신청을 하게 되면 %s 님이 수락 시 바로 친구 목록에 추가됩니다.\n\n(하트 ♥ -%d개 소모)\n\n만약 상대방이 거절을 하거나 5일이 넘게 수락을 하지 않으면 (하트 %d개)를 돌려드립니다.", View_FriendRequestActivity.this.user.getUsername(), heartCost, AppConfig.getInstance().maxVotes));
            AppConfig.getInstance().showDialogSafely(activity, builder);

        } else if (v.getId() == R.id.ctrl_btn_ok_02) {
            if (busy) {
                return;
            }

            busy = true;
            okButton2.setEnabled(false);

            // No validation or heart check here, because accepting costs nothing in this code.
            acceptFriendRequest();

        } else if (v.getId() == R.id.ctrl_btn_cancel) {
            onBackPressed();

        } else if (v.getId() == R.id.ctrl_btn_cancel_02) {
            // Rejection is not guarded by busy. On confirm, it writes result 2 in the background
            // without waiting, then closes the popup the same way a successful accept does.
            builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("거절하기", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    try {
                        // 1. 서버에 저장
                        if (pendingRequest != null) {
                            pendingRequest.put("result", 2);
                            pendingRequest.saveInBackground();
                        }

                        AppConfig.analyticsEnabled = false;

                        AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());

                        // 2. 팝업창 제거하기
                        finish();
                        Intent intent = new Intent("lounge_popup_delete");
                        intent.putExtra("get_popup_data", "popup_delete_ok");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    } catch (Exception e) {
                    }
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("확인");
            builder.setMessage("친구신청을 거절하시겠습니까?");
            AppConfig.getInstance().showDialogSafely(activity, builder);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_friend_request);

        AppConfig.applyStatusBarColor(this, Color.rgb(255, 170, 170));

        activity = this;
        context = this;

        ParseUser currentUser = ParseUser.getCurrentUser();

        // Must run before any OK tap, because both the balance check and the deduction read
        // heartCost.
        if (currentUser.getInt("pf_gender") == 1) {
            heartCost = 25;
        } else {
            heartCost = 15;
        }

        // 이전 버튼 동작
        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        AppConfig store = AppConfig.getInstance();
        // Both values must have been placed in AppConfig by the previous screen. user is
        // dereferenced a few lines below, and pendingRequest is read when popupType is 1.
        user = store.getPartnerUser();
        pendingRequest = store.getMatchObject();

        // 이전 화면에서 팝업 타입을 전달 받음.
        Intent iPopupType = this.getIntent();
        Bundle bPopupType = iPopupType.getExtras();
        // Bundle.getInt returns 0 when the key is absent, which selects the send mode.
        popupType = bPopupType.getInt("iPopupType");


        // 컨트롤 정의
        selectBtnLayout1 = (LinearLayout) findViewById(R.id.layout_select_btn_01);
        selectBtnLayout2 = (LinearLayout) findViewById(R.id.layout_select_btn_02);
        answerEdit = (EditText) findViewById(R.id.ctrl_edit_answer);
        messageLabel = (TextView) findViewById(R.id.ctrl_desc_02);
        descText= (TextView) findViewById(R.id.ctrl_desc_03);
        introText = (TextView) findViewById(R.id.ctrl_lb_Profile_MyIntro_text);
        profileImage = (ImageView) findViewById(R.id.ctrl_pfImage);

        okButton = (ImageButton) findViewById(R.id.ctrl_btn_ok);
        okButton.setOnClickListener(this);

        cancelButton = (ImageButton) findViewById(R.id.ctrl_btn_cancel);
        cancelButton.setOnClickListener(this);

        okButton2 = (ImageButton) findViewById(R.id.ctrl_btn_ok_02);
        okButton2.setOnClickListener(this);

        cancelButton2 = (ImageButton) findViewById(R.id.ctrl_btn_cancel_02);
        cancelButton2.setOnClickListener(this);

        // 자기소개 표시
        introText.setText(user.getString("pf_myintro"));

        // Type 1 means a request was received. Any other value opens the screen for sending a
        // request.
        if (popupType == 1) {
            // 받은 친구신청을 수락하거나 거절할 때...

            selectBtnLayout1.setVisibility(View.GONE);
            selectBtnLayout2.setVisibility(View.VISIBLE);
            descText.setText("친구신청을 수락하면 바로 친구 목록에 추가됩니다.");
            messageLabel.setText("상대방이 보낸 메시지 :");

            // 상대방이 보낸 메시지 보여주기
            String pendingRequest_ment = pendingRequest.getString("ment");
            answerEdit.setText(pendingRequest_ment);
            // Disabled so the received message is shown read-only.
            answerEdit.setEnabled(false);
        }
        else {
            // 친구 신청을 할 때...
            selectBtnLayout1.setVisibility(View.VISIBLE);
            selectBtnLayout2.setVisibility(View.GONE);
            messageLabel.setText("친구신청 메시지 보내기 :");

            // 친구신청 멘트를 Preference로부터 불러오기
            SharedPreferences pref = getSharedPreferences("FriendRequest_Preferences", Activity.MODE_PRIVATE);
            String friend_request_answer = pref.getString("friend_request_answer", "");

            // Only a stored message longer than two characters is pre-filled, so a saved
            // two-character message such as "hi" is not.
            if (friend_request_answer != null && friend_request_answer.length() > 2) {
                answerEdit.setText(friend_request_answer);
            }
        }

        titleText = (TextView)findViewById(R.id.ctrl_text_navigation_title);

        // 타이틀 입력
        String titleStr = "친구신청";

        titleText.setText(titleStr);

        // 프로필 이미지 로딩
        loadProfileImage();

    }
}
