/*
 * Runs a phone-number verification screen: the number is checked against a Parse class for an
 * existing registration, then Firebase phone auth sends an SMS code that the user confirms.
 * sendCode does the lookup on a worker thread, then validates on the UI thread and starts
 * verification. The outcome arrives in verificationCallbacks, where onCodeSent stores
 * verificationId and starts the countdown timer. confirmCode turns that id and the typed code into
 * a credential; signInWithCredential puts the Firebase uid and phone into AppConfig's pendingKey
 * and pendingValue, and saveUidToProfile writes the uid to Parse. Each stage shows, hides, enables
 * or disables the buttons and fields so the steps are taken in that order.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener so the send, confirm and member-join buttons can all share one
 * onClick, which dispatches by view id.
 */
public class View_Setting_UserProfile_PhoneActivity extends Activity implements View.OnClickListener {

    /**
     * Both activity and context are set to this in onCreate and passed to the dialog builders and
     * AppConfig.showDialogSafely.
     */
    private Activity activity;
    private Context context;

    ImageButton btnBack;
    ImageButton btnSendAuth;
    ImageButton btnResendAuth;
    ImageButton btnConfirmAuth;
    ImageButton btnMemberJoin;

    EditText editPhoneCountry;
    EditText editPhoneNumber;
    EditText editPhoneConfirm;

    TextView lbEmailAlert;
    TextView lbTimer;
    TextView lbConfirm;

    /**
     * Created anew in each onCodeSent and cancelled by CountdownTask at zero or in onDestroy.
     */
    private Timer timer;

    private FirebaseAuth auth;
    /**
     * Null until onCodeSent stores the id; confirmCode refuses to build a credential while it is
     * still null.
     */
    private String verificationId;
    /**
     * Stored from onCodeSent alongside verificationId.
     */
    private PhoneAuthProvider.ForceResendingToken resendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;

    /**
     * Shared by onCodeSent, onVerificationFailed and CountdownTask, all of which touch it on the
     * UI thread; reset to 60 whenever a new send cycle starts or the countdown reaches zero.
     */
    int countdownSeconds = 60;

    // Whether phone number verification is in progress; kept in the instance state.
    private boolean verifyInProgress = false;



    /**
     * Filled with the Firebase user's uid only after a successful sign-in; it stays empty
     * otherwise.
     */
    String uid = "";

    // Set by findEmailByPhone when the lookup fails for a reason other than no match.
    private boolean phoneLookupFailed = false;


    /**
     * Rewrites the first occurrence pattern anywhere in the string, e.g. "+8201012345678" becomes
     * "+821012345678"; other inputs pass through unchanged. Only findEmailByPhone uses this form,
     * while sendCode sends the unmodified string to Firebase.
     */
    private String normalizePhone(String input) {
        input = input.replace("+82010", "+8210");
        return input;
    }
    /**
     * Returns the email of the first row whose phone matches the given number, or null when
     * there is no match or the query fails. A failure other than no match also sets
     * phoneLookupFailed. getFirst() is a blocking network call, so sendCode runs this off the UI
     * thread.
     */
    private String findEmailByPhone(String input) {

        input = normalizePhone(input);

        ParseObject parseObject = null;
        // Reset before each query so a failure from an earlier lookup does not leak into
        // validatePhoneInput.
        phoneLookupFailed = false;
        try {
            // Queries the Parse class whose name is held in AppConfig.getInstance().avatarUrl.
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
            // Limits the fetched row to the username and email fields, since only the email is
            // read.
            query.selectKeys(Arrays.asList("username", "email"));
            query.whereEqualTo("phone", input);
            parseObject = query.getFirst();
        } catch (ParseException e) {
            // Parse reports "no row matched" as OBJECT_NOT_FOUND, which is the normal case for a
            // new number and must not count as a failure; any other code, such as a network error,
            // sets the flag.
            phoneLookupFailed = e.getCode() != ParseException.OBJECT_NOT_FOUND;
        }

        String email = null;
        // Both no match and a failed query reach here with parseObject still null, so the caller
        // tells them apart only through phoneLookupFailed.
        if (parseObject == null) {
            email = null;
        } else {
            email = parseObject.getString("email");
        }
        return email;
    }
    /**
     * Completes Firebase sign-in with either an auto-detected credential from
     * onVerificationCompleted or one built by verifyCode. The listener is bound to this activity,
     * so it is not delivered after the activity stops.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {

        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("PhoneAuthActivity", "signInWithCredential:success");
                            lbConfirm.setText("전화번호 인증 성공!");
                            FirebaseUser user = task.getResult().getUser();
                            // Keeps the uid for saveUidToProfile via pendingKey below.
                            uid = user.getUid();
                            editPhoneConfirm.setEnabled(false);
                            btnConfirmAuth.setVisibility(View.GONE);
                            setStepWithUser(6, user);

                            editPhoneConfirm.setVisibility(View.VISIBLE);
                            lbEmailAlert.setVisibility(View.VISIBLE);
                            btnMemberJoin.setVisibility(View.VISIBLE);
                            btnSendAuth.setVisibility(View.GONE);
                            btnConfirmAuth.setVisibility(View.GONE);
                            lbTimer.setVisibility(View.VISIBLE);

                            // The uid and verified phone are parked in the AppConfig singleton
                            // because saveUidToProfile reads them from there, both right after
                            // this and when the member-join button is tapped.
                            AppConfig.getInstance().pendingKey = uid;
                            AppConfig.getInstance().pendingValue = user.getPhoneNumber();

                            String msg = String.format("전화번호 인증이 성공하였습니다!");

                            // The dialog cannot be cancelled, so the only way out is its button,
                            // which closes this screen.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            builder.setCancelable(false);
                            builder.setTitle("알림");
                            builder.setMessage(msg);
                            AppConfig.getInstance().showDialogSafely(activity, builder);

                            // Runs immediately, without waiting for the dialog, so the Parse saves
                            // start while the dialog is still on screen.
                            saveUidToProfile();
                        } else {
                            Log.w("PhoneAuthActivity", "signInWithCredential:failure", task.getException());
                            lbConfirm.setText("");
                            String msg = "";
                            // A wrong or expired code arrives as
                            // FirebaseAuthInvalidCredentialsException and gets a fixed message;
                            // any other exception shows its own message text.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                msg = "잘못된 인증코드를 입력하셨습니다.";
                            } else {
                                msg = task.getException().getMessage();
                            }
                            setStep(5);
                            msg = String.format("전화번호 인증이 실패하였습니다. (e5619)\n\n%s",msg);

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setTitle("알림");
                            builder.setMessage(msg);
                            AppConfig.getInstance().showDialogSafely(activity, builder);
                        }
                        // Runs after either outcome, re-showing the confirm button that
                        // confirmCode hid before the request.
                        btnConfirmAuth.setVisibility(View.VISIBLE);


                    }
                });
    }
    /**
     * Called from onDestroy, so a phone sign-in made here does not stay in effect after the screen
     * is destroyed.
     */
    private void signOutUser() {
        auth.signOut();
        setStep(1);
    }
    /**
     * Starts an asynchronous request with a 60-second auto-retrieval timeout; passing this
     * activity ties the callbacks to its lifecycle. Results arrive later in verificationCallbacks
     * as onCodeSent, onVerificationCompleted or onVerificationFailed.
     */
    private void sendVerificationCode(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks);

        // Set right after the call returns, because the request itself is still pending; the
        // callbacks clear it on completion or failure.
        verifyInProgress = true;
    }
    /**
     * Passes the currently signed-in Firebase user, which is null when nobody is signed in.
     */
    private void setStep(int step) {
        applyStep(step, auth.getCurrentUser(), null);
    }
    private void setStepWithUser(final int step, final FirebaseUser user) {
        applyStep(step, user, null);
    }
    /**
     * Passes no user, only the credential reported by onVerificationCompleted.
     */
    private void setStepWithCredential(final int step, final PhoneAuthCredential credential) {
        applyStep(step, null, credential);
    }
    private void applyStep(final int step, final FirebaseUser user, final PhoneAuthCredential credential) {
        // Step changes do not update the UI here.
    }
    /**
     * Returns true only when every check passes. Otherwise it shows a dialog and returns false.
     * count == 1 marks a failure. Each later failing check overwrites msg, so the dialog shows the
     * last one. The duplicate lookup's email is always checked, even when the format checks have
     * already failed.
     */
    private boolean validatePhoneInput(String email) {

        boolean result = false;
        String msg = "";
        int count = 0;

        // The country code and number are concatenated as typed, e.g. "+82" and "1012" give
        // "+821012", 7 characters, which fails the length check below.
        String numberAll = editPhoneCountry.getText().toString() + editPhoneNumber.getText().toString();
        if (!editPhoneCountry.getText().toString().contains("+")) {
            msg = String.format("전화번호를 올바르게 입력해주세요.");
            count = 1;
        }
        if (numberAll.length() < 8) {
            msg = String.format("전화번호를 올바르게 입력해주세요.");
            count = 1;
        }


        // 이중등록 예외처리
        if (phoneLookupFailed) {
            msg = String.format("전화번호 확인 중 오류가 발생하였습니다.\n\n잠시 후 다시 시도해주세요.");
            count = 1;
        }
        // A matched row with a null email, or an email of 3 characters or fewer, does not count as
        // a prior registration and passes.
        if (email != null) {
            if (email.length() > 3) {
                msg = String.format("꽃보다소개팅에 이미 가입된 전화번호 입니다.\n\n다른 아이디로 가입된 전화번호는 휴대폰인증이 불가능 합니다.");
                count = 1;
            }
        }


        if (count ==1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("알림");
            builder.setMessage(msg);
            AppConfig.getInstance().showDialogSafely(activity, builder);
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Builds the credential locally from the id given by onCodeSent and the typed code; whether
     * the code is correct is only decided by the sign-in call.
     */
    private void verifyCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    /**
     * Reached from signInWithCredential after a successful sign-in and from the member-join
     * button, in both cases using whatever pendingKey and pendingValue AppConfig currently holds.
     */
    public void saveUidToProfile() {

        // Guards against missing or short values, e.g. a 10-character pendingKey or a 7-character
        // phone; the dialog then closes the screen without any save.
        if (AppConfig.getInstance().pendingKey.length() < 20 || AppConfig.getInstance().pendingValue.length() < 8) {

            String msg = "전화번호 인증에 오류가 발생하였습니다.\n\n문제가 계속해서 발생할 경우에는 어플을 제거후 다시 설치해주세요.\n(code_197486)";
            AlertDialog.Builder builderA = new AlertDialog.Builder(context);
            builderA.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builderA.setCancelable(false);
            builderA.setTitle("확인");
            builderA.setMessage(msg);
            AppConfig.getInstance().showDialogSafely(activity, builderA);
            return;
        }
        ParseUser parseUser = ParseUser.getCurrentUser();
        // The field is set locally before the save, so the ParseUser holds the uid even if the
        // background save later fails.
        parseUser.put("uid",AppConfig.getInstance().pendingKey);
        // Both saves run in the background and a failure is shown in a dialog. When no row matches
        // the username, only the ParseUser gets the uid.
        parseUser.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e != null) {
                    showUidSaveError(e);
                }
            }
        });
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
        // Matches the row by the current user's username; when several rows match, only the first
        // one returned gets the uid.
        query.whereEqualTo("username", parseUser.getUsername());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {

                        ParseObject parseObject = objects.get(0);
                        parseObject.put("uid", AppConfig.getInstance().pendingKey);
                        parseObject.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e != null) {
                                    showUidSaveError(e);
                                }
                            }
                        });

                    }
                } else {
                    showUidSaveError(e);
                }
            }
        });
    }
    /**
     * Shared error dialog for all three Parse failures in saveUidToProfile; it only dismisses,
     * leaving the screen open.
     */
    private void showUidSaveError(ParseException e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("알림");
        builder.setMessage(String.format("전화번호 인증 정보 저장에 실패하였습니다.\n\n%s", e.getMessage()));
        AppConfig.getInstance().showDialogSafely(activity, builder);
    }
    /**
     * Called from the confirm button. The button is hidden first so it cannot be tapped again
     * while sign-in runs; signInWithCredential shows it again when the request finishes.
     */
    public void confirmCode() {

        btnConfirmAuth.setVisibility(View.GONE);
        String code = editPhoneConfirm.getText().toString();


        String msg = "";
        int count = 0;

        // The code must be exactly six characters; its content is not checked here, so non-digits
        // go on to Firebase.
        if (code.length() != 6) {
            msg = String.format("인증번호는 6자리 숫자로 입력해주시기 바랍니다.");
            count = 1;
        }

        // verificationId is null when no code has been sent yet. When both checks fail, this later
        // message replaces the length message.
        if (verificationId == null) {
            msg = String.format("전화번호 인증이 실패하였습니다. (e7457)\n\nmVerificationId == null");
            count = 1;
        }

        if (count == 1) {
            // Shows the button again because no sign-in request was started.
            btnConfirmAuth.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("알림");
            builder.setMessage(msg);
            AppConfig.getInstance().showDialogSafely(activity, builder);
            return;
        }

        verifyCode(verificationId, code);
    }
    public void resendCode() {

    }
    /**
     * The inputs are locked and read before validation, because the duplicate lookup runs on
     * another thread first. They are unlocked again only when validation fails.
     */
    public void sendCode() {

        btnSendAuth.setVisibility(View.GONE);
        editPhoneCountry.setEnabled(false);
        editPhoneNumber.setEnabled(false);

        // Read on the UI thread before the worker thread starts, so the worker never touches the
        // views; the same string is later passed to sendVerificationCode.
        final String phone = editPhoneCountry.getText().toString() + editPhoneNumber.getText().toString();
        // findEmailByPhone blocks on the network, so it runs on a new thread; the result is handed
        // back with runOnUiThread because validation shows dialogs and both branches change views.
        new Thread(new Runnable() {
            public void run() {
                final String email = findEmailByPhone(phone);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!validatePhoneInput(email)) {
                            btnSendAuth.setVisibility(View.VISIBLE);
                            editPhoneCountry.setEnabled(true);
                            editPhoneNumber.setEnabled(true);
                            return;
                        }

                        sendVerificationCode(phone);
                    }
                });
            }
        }).start();
    }
    /**
     * Replaces the default back behaviour with a confirmation dialog; the positive button finishes
     * the activity, the negative one only dismisses. The top-bar back button routes here as well.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("중지하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("가입중지");
        builder.setMessage("가입을 중지 하시겠습니까?");
        AppConfig.getInstance().showDialogSafely(activity, builder);


    }



    /**
     * Dispatches the four action buttons by view id.
     */
    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.ctrl_btn_send_auth) {
            sendCode();
        } else if (v.getId() == R.id.ctrl_btn_resend_auth) {
            resendCode();
        } else if (v.getId() == R.id.ctrl_btn_confirm_auth) {
            confirmCode();
        } else if (v.getId() == R.id.ctrl_MemberJoinBtn) {
            // Retries the Parse save using the values left in AppConfig by the last successful
            // sign-in.
            saveUidToProfile();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting window features after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_setting_user_profile_phone_main);

        // Paints the status bar with the screen's pink tone through an AppConfig helper.
        AppConfig.applyStatusBarColor(this,Color.rgb(255,170,170));



        activity = this;
        context = this;


        btnBack = (ImageButton)findViewById(R.id.ctrl_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View_Setting_UserProfile_PhoneActivity.this.onBackPressed();
            }
        });



        btnSendAuth = (ImageButton)findViewById(R.id.ctrl_btn_send_auth);
        btnSendAuth.setOnClickListener(this);

        btnResendAuth = (ImageButton)findViewById(R.id.ctrl_btn_resend_auth);

        btnConfirmAuth = (ImageButton)findViewById(R.id.ctrl_btn_confirm_auth);
        btnConfirmAuth.setOnClickListener(this);

        btnMemberJoin = (ImageButton)findViewById(R.id.ctrl_MemberJoinBtn);
        btnMemberJoin.setOnClickListener(this);


        btnResendAuth.setVisibility(View.GONE);


        editPhoneCountry = (EditText) findViewById(R.id.ctrl_edit_phone_country);
        editPhoneCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {}
        });
        editPhoneNumber = (EditText) findViewById(R.id.ctrl_edit_phone_number);
        editPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {}
        });
        editPhoneConfirm = (EditText) findViewById(R.id.ctrl_edit_phone_confirm);
        editPhoneConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {}
        });

        lbEmailAlert = (TextView) findViewById(R.id.ctrl_lb_email_alert);
        lbTimer = (TextView) findViewById(R.id.ctrl_lb_timer);
        lbConfirm = (TextView) findViewById(R.id.ctrl_lb_confirm);
        lbConfirm.setText("");


        // Hides the code entry, confirm, join, alert and timer controls until onCodeSent or
        // onVerificationFailed reveals them, so only the number fields and the send button are
        // usable at first.
        editPhoneConfirm.setVisibility(View.GONE);
        btnConfirmAuth.setVisibility(View.GONE);
        btnMemberJoin.setVisibility(View.GONE);
        lbEmailAlert.setVisibility(View.GONE);
        lbTimer.setVisibility(View.GONE);

        editPhoneNumber.setFocusableInTouchMode(true);
        editPhoneNumber.requestFocus();



        // Must be set before any click, since setStep, signInWithCredential and signOutUser all
        // use it.
        auth = FirebaseAuth.getInstance();




        // Built once here and reused for every sendVerificationCode call; each callback runs on
        // the UI thread, so it can change views directly.
        verificationCallbacks =
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        Log.d("PhoneAuthActivity", "onVerificationCompleted:" + credential);
                        String code = credential.getSmsCode();
                        editPhoneConfirm.setText(code);

                        String title = String.format("인증번호 (%s)", code);
                        String msg = String.format("문자 메시지로 수신된 인증코드를 자동으로 감지하였습니다.");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                signInWithCredential(credential);
                            }
                        });
                        builder.setCancelable(false);
                        builder.setTitle(title);
                        builder.setMessage(msg);
                        AppConfig.getInstance().showDialogSafely(activity, builder);


                        verifyInProgress = false;
                        setStepWithCredential(4, credential);
                    }
                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        Log.w("PhoneAuthActivity", "onVerificationFailed", e);
                        verifyInProgress = false;

                        String msg = "";
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            msg = "폰 번호를 정확하게 입력해주세요.";
                        } else if (e instanceof FirebaseTooManyRequestsException) {
                            Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                                    Snackbar.LENGTH_SHORT).show();
                            msg = "같은 전화번호로 연속하여 문자를 전송하여 한도를 초과하였습니다.\n\n(해당 번호는 4시간 이후 다시 인증 시도를 해주시기 바랍니다.)";
                        } else {
                            msg = String.format("전화인증 오류가 발생하였습니다.\n(해당 번호는 4시간 이후 다시 인증 시도를 해주시기 바랍니다.)\n\n%s",e.toString());
                        }
                        // Formats the title with hyphens counted from the end, e.g. "(+82)
                        // 01012345678" (17 characters) gets "-" at index 9, giving "(+82)
                        // 010-12345678", then at index 14, giving "(+82) 010-1234-5678".
                        String title = "(" + editPhoneCountry.getText().toString() + ") "+ editPhoneNumber.getText().toString();
                        StringBuffer strBuf = new StringBuffer(title);
                        strBuf.insert(title.length()-8, "-");
                        strBuf.insert(strBuf.length()-4, "-");
                        msg = String.format("인증번호가 전송이 실패하였습니다. (e5632)\n\n%s",msg);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setTitle(strBuf);
                        builder.setMessage(msg);
                        AppConfig.getInstance().showDialogSafely(activity, builder);

                        // Unlocks the number fields and shows the send button again so another
                        // attempt can be made, while leaving the code-entry controls visible.
                        setStep(3);
                        editPhoneConfirm.setVisibility(View.VISIBLE);
                        btnConfirmAuth.setVisibility(View.VISIBLE);
                        lbTimer.setVisibility(View.VISIBLE);
                        lbEmailAlert.setVisibility(View.VISIBLE);
                        btnMemberJoin.setVisibility(View.VISIBLE);
                        btnSendAuth.setVisibility(View.VISIBLE);
                        editPhoneCountry.setEnabled(true);
                        editPhoneNumber.setEnabled(true);
                        countdownSeconds = 60;
                    }
                    @Override
                    public void onCodeSent(String verificationId,
                                           PhoneAuthProvider.ForceResendingToken token) {
                        Log.d("PhoneAuthActivity", "onCodeSent:" + verificationId);

                        String title = "(" + editPhoneCountry.getText().toString() + ") "+ editPhoneNumber.getText().toString();
                        StringBuffer strBuf = new StringBuffer(title);
                        strBuf.insert(title.length()-8, "-");
                        strBuf.insert(strBuf.length()-4, "-");
                        String msg = String.format("인증번호가 전송되었습니다.\n\n문자가 도착하지 않을 경우 60초 후에 다시 시도해 주세요.\n\n\n휴대폰의 LTE 또는 5G가 켜져있는지도 확인 해주세요.");

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setTitle(strBuf);
                        builder.setMessage(msg);
                        AppConfig.getInstance().showDialogSafely(activity, builder);




                        // The parameter shadows the field, so the assignment must qualify the
                        // field with the outer class name.
                        View_Setting_UserProfile_PhoneActivity.this.verificationId = verificationId;
                        resendToken = token;
                        setStep(2);
                        editPhoneConfirm.setVisibility(View.VISIBLE);
                        btnConfirmAuth.setVisibility(View.VISIBLE);
                        lbTimer.setVisibility(View.VISIBLE);
                        lbEmailAlert.setVisibility(View.VISIBLE);
                        btnMemberJoin.setVisibility(View.VISIBLE);

                        // Locks the number and hides send for the countdown; CountdownTask
                        // restores them when it reaches zero.
                        btnSendAuth.setVisibility(View.GONE);
                        editPhoneCountry.setEnabled(false);
                        editPhoneNumber.setEnabled(false);


                        btnConfirmAuth.setEnabled(true);


                        editPhoneConfirm.setEnabled(true);
                        editPhoneConfirm.setFocusableInTouchMode(true);
                        editPhoneConfirm.requestFocus();
                        countdownSeconds = 60;

                        lbConfirm.setText("");
                        timer = new Timer();
                        // First tick after one second, then one per second, so the label starts at
                        // 60 and counts down from there.
                        timer.schedule(new CountdownTask(), 1000, 1000);

                    }
                };


    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }

        signOutUser();
    }
    /**
     * Only verifyInProgress is restored; it must use the same key as onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore instance state
        verifyInProgress = savedInstanceState.getBoolean("key_verify_in_progress");
    }
    /**
     * Stores verifyInProgress under the key onRestoreInstanceState reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Save instance state
        outState.putBoolean("key_verify_in_progress", verifyInProgress);

    }


    @Override
    public void onStart() {
        super.onStart();
    }



    /**
     * Runs on the Timer's own background thread, so every view change is posted to the UI thread.
     * The label is written before the decrement, so it shows the value set by the previous tick.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "%2d" pads to width two, e.g. 5 becomes " 5" followed by the seconds suffix,
                    // so the label width stays steady.
                    String str = String.format("%2d초",countdownSeconds);
                    lbTimer.setText(str);
                    // At zero the timer is stopped and the number fields and send button are
                    // released, letting the user request a new code.
                    if (countdownSeconds == 0) {
                        timer.cancel();
                        btnSendAuth.setVisibility(View.VISIBLE);
                        editPhoneCountry.setEnabled(true);
                        editPhoneNumber.setEnabled(true);
                        countdownSeconds = 60;
                        str = String.format("%2d초",60);
                        lbTimer.setText(str);
                    }
                    countdownSeconds--;
                }
            });
        }
    }


}
