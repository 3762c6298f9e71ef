/*
 * Runs the phone-number verification step of member sign-up. On creation it builds the Firebase
 * phone-auth callbacks and starts a background Parse lookup that can block a device whose
 * advertising id already belongs to a non-permitted profile. Pressing send validates the country
 * code plus number and asks PhoneAuthProvider for an SMS; onCodeSent stores verificationId,
 * reveals the code entry views and starts a one-second CountdownTask that re-enables sending after
 * 60 ticks. verifyAuthCode, or an auto-detected SMS, leads to signInWithPhoneCredential, whose
 * success writes AppConfig pendingKey and pendingValue; goToMemberJoin checks both before moving
 * on to View_MemberJoinActivity. onDestroy cancels the timer and signs out of Firebase.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class View_MemberJoin3Activity extends Activity implements View.OnClickListener {

    private static final String TAG = "PhoneAuthActivity";
    /**
     * Bundle key under which onSaveInstanceState stores verifyInProgress and from which
     * onRestoreInstanceState reads it back.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

    private Context context;
    private Activity activity;

    ImageButton backButton;
    ImageButton sendAuthButton;
    ImageButton resendAuthButton;
    ImageButton confirmAuthButton;
    ImageButton joinButton;

    EditText countryCodeField;
    EditText phoneNumberField;
    EditText confirmCodeField;

    TextView emailAlertLabel;
    TextView timerLabel;
    TextView confirmLabel;

    /**
     * Created anew by each onCodeSent. It is cancelled when the countdown reaches zero or when the
     * activity is destroyed.
     */
    private Timer countdownTimer;
    /**
     * Seconds shown by CountdownTask. It is read and changed only inside runnables posted to the
     * UI thread and in the UI-thread callbacks, so no locking is needed. onCodeSent and
     * onVerificationFailed both set it back to 60.
     */
    int remainingSeconds = 60; // 60초

    /**
     * Firebase uid of the signed-in user. It is set only on sign-in success and then copied into
     * AppConfig pendingKey.
     */
    String userId = "";

    private FirebaseAuth firebaseAuth;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    /**
     * Verification id delivered by onCodeSent. verifyAuthCode refuses to build a credential while
     * it is still null.
     */
    private String verificationId;
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Set true when an SMS request goes out and false when verification completes or fails. It is
     * the only value carried across instance-state save and restore.
     */
    private boolean verifyInProgress = false;

    /**
     * Signs in with a phone credential built from a typed code or taken from an auto-detected SMS.
     * The listener is registered with this activity as its scope. Success disables code entry,
     * records the uid in AppConfig and shows a dialog that cannot be cancelled and whose OK button
     * calls goToMemberJoin. Failure shows the reason and leaves the code field editable for
     * another try.
     */
    private void signInWithPhoneCredential(PhoneAuthCredential phoneAuthCredential) {
        firebaseAuth.signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        AlertDialog.Builder authDialogBuilder;
                        String dialogMessage = "";
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            confirmLabel.setText("전화번호 인증 성공!");

                            FirebaseUser firebaseUser = task.getResult().getUser();

                            userId = firebaseUser.getUid();

                            confirmCodeField.setEnabled(false);
                            confirmAuthButton.setVisibility(View.GONE);

                            // updateUiState has an empty body, so this call changes no views; the
                            // visibility changes below do the actual UI update.
                            updateStateForUser(6, firebaseUser);
                            confirmCodeField.setVisibility(View.VISIBLE);
                            emailAlertLabel.setVisibility(View.VISIBLE);
                            joinButton.setVisibility(View.VISIBLE);
                            sendAuthButton.setVisibility(View.GONE);
                            confirmAuthButton.setVisibility(View.GONE);
                            timerLabel.setVisibility(View.VISIBLE);

                            // These two values are the gate that goToMemberJoin checks. onCreate
                            // clears pendingValue, so it passes the check only after a success in
                            // this activity's run: "ok_auth_confirm" has 15 characters, and at
                            // least 8 are needed.
                            AppConfig.getInstance().pendingKey = userId;
                            AppConfig.getInstance().pendingValue = "ok_auth_confirm";

                            // String.format with no arguments returns the text unchanged.
                            String phoneNumber = String.format(
                                    "전화번호 인증이 성공하였습니다!\n\n계속해서 회원가입을 진행해주세요.");
                            dialogMessage = phoneNumber;

                            authDialogBuilder = new AlertDialog.Builder(context);
                            authDialogBuilder.setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            if (activity.getCurrentFocus() != null)
                                            {
                                                InputMethodManager manager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                                                manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            }

                                            goToMemberJoin();
                                        }
                                    });

                            // The dialog cannot be cancelled, so the user leaves it only through
                            // OK, which hides the keyboard and calls goToMemberJoin.
                            authDialogBuilder.setCancelable(false);
                        }
                        else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            confirmLabel.setText("");

                            String phoneNumber = "";
                            String message;
                            // An invalid-credentials exception means the entered code did not
                            // match. It gets a fixed message, while any other failure shows the
                            // exception's own message.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                message = "잘못된 인증코드를 입력하셨습니다.";
                                phoneNumber = message;
                            }
                            else {
                                phoneNumber = task.getException().getMessage();
                            }

                            // The literal 5 equals STATE_SIGNIN_FAILED, just as 6 above equals
                            // STATE_SIGNIN_SUCCESS.
                            updateStateForCurrentUser(5);

                            dialogMessage = String.format(
                                    "전화번호 인증이 실패하였습니다. (e5619)\n\n%s",
                                    phoneNumber
                            );

                            authDialogBuilder = new AlertDialog.Builder(context);
                            authDialogBuilder.setPositiveButton("확인",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }

                        // Both branches fill authDialogBuilder and dialogMessage, so one title,
                        // message and show call serve both outcomes.
                        String alertTitle = "알림";
                        final String alertMessage = dialogMessage;

                        authDialogBuilder.setTitle(alertTitle);
                        authDialogBuilder.setMessage(alertMessage);
                        AppConfig.getInstance().showDialogSafely(activity, authDialogBuilder);

                        // verifyAuthCode hid the confirm button while sign-in ran. It is shown
                        // again here after either outcome, including after success, where it was
                        // hidden twice above.
                        confirmAuthButton.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Clears the Firebase session and reports STATE_INITIALIZED. Because onDestroy calls this, a
     * phone sign-in made here does not outlast the screen.
     */
    private void signOutUser() {
        firebaseAuth.signOut();
        updateStateForCurrentUser(STATE_INITIALIZED);
    }

    /**
     * Starts Firebase phone verification with a 60-second timeout, bound to this activity. Results
     * arrive in verificationCallbacks, which onCreate must have assigned before this runs. The
     * number is expected in "+countrycode..." form, which validatePhoneInput requires.
     */
    private void sendVerificationCode(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,                    // Phone number to verify
                60,                             // Timeout duration
                TimeUnit.SECONDS,               // Unit of timeout
                this,                           // Activity (for callback binding)
                verificationCallbacks);         // OnVerificationStateChangedCallbacks

        verifyInProgress = true;
    }

    /**
     * UI state codes passed to updateUiState. Some call sites use the raw numbers 5 and 6 instead
     * of these names.
     */
    private static final int STATE_INITIALIZED          = 1;
    private static final int STATE_CODE_SENT            = 2;
    private static final int STATE_VERIFY_FAILED        = 3;
    private static final int STATE_VERIFY_SUCCESS       = 4;
    private static final int STATE_SIGNIN_FAILED        = 5;
    private static final int STATE_SIGNIN_SUCCESS       = 6;

    /**
     * Reports a state using whichever user Firebase currently holds.
     */
    private void updateStateForCurrentUser(int uiStatus) {
        updateUiState(uiStatus, firebaseAuth.getCurrentUser(), null);
    }

    private void updateStateForUser(int uiStatus, FirebaseUser firebaseUser) {
        updateUiState(uiStatus, firebaseUser, null);
    }

    /**
     * Every state-update path ends here. The body is empty, so state reports have no visible
     * effect.
     */
    private void updateUiState(int uiStatus, FirebaseUser firebaseUser, PhoneAuthCredential cred) {
    }

    private void updateStateForCredential(int uiState, PhoneAuthCredential cred) {
        updateUiState(uiState, null, cred);
    }

    /**
     * Checks the raw text before any SMS request: the country code field must contain a "+", and
     * the joined country code plus number must be at least 8 characters long. For example, "+82"
     * with "1012" gives "+821012", which has 7 characters and is rejected, and "82" without a plus
     * is rejected whatever its length. On failure it shows one alert and returns false.
     */
    private boolean validatePhoneInput() {
        String phoneNumber = countryCodeField.getText().toString() + phoneNumberField.getText().toString();

        String dialogMessage = "";
        String alertTitle = "알림";
        String alertMessage = "";

        boolean validPhone = true;

        if (countryCodeField.getText().toString().contains("+") == false) {
            validPhone = false;
            alertMessage = String.format("전화번호를 올바르게 입력해주세요.");
            dialogMessage = alertMessage;
        }

        if (phoneNumber.length() < 8) {
            validPhone = false;
            alertMessage = String.format("전화번호를 올바르게 입력해주세요.");
            dialogMessage = alertMessage;
        }

        if (validPhone == false) {
            AlertDialog.Builder authDialogBuilder;
            authDialogBuilder = new AlertDialog.Builder(context);
            authDialogBuilder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            authDialogBuilder.setTitle(alertTitle);
            authDialogBuilder.setMessage(dialogMessage);
            AppConfig.getInstance().showDialogSafely(activity, authDialogBuilder);

            return false;
        }
        return true;
    }

    /**
     * Pairs the verification id from onCodeSent with the code the user typed and hands the
     * credential to the shared sign-in path.
     */
    private void signInWithCode(String verifyId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verifyId, code);
        signInWithPhoneCredential(credential);
    }

    /**
     * Reached from the success dialog and from the join button. The join button is also shown
     * after a code is sent or a send fails, so the length checks stop the user from moving on
     * before sign-in succeeds. A pendingKey under 20 characters or a pendingValue under 8
     * characters gets an error dialog and keeps the user here.
     */
    public void goToMemberJoin() {
       if (AppConfig.getInstance().pendingKey.length() < 20 ||
            AppConfig.getInstance().pendingValue.length() < 8)
       {
           String alertTitle = "확인";
           String alertMessage = "전화번호 인증에 오류가 발생하였습니다.\n\n" +
                   "문제가 계속해서 발생할 경우에는 어플을 제거후 다시 설치해주세요.\n" +
                   "(code_97486)\n\n" +
                   "휴대폰의 LTE 또는 5G가 켜져있는지도 확인 해주세요.";

           AlertDialog.Builder diag;
           diag = new AlertDialog.Builder(context);
           diag.setPositiveButton("확인",
                   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                       }
                   });
           diag.setCancelable(false);
           diag.setTitle(alertTitle);
           diag.setMessage(alertMessage);
           AppConfig.getInstance().showDialogSafely(activity, diag);
           return;
       }

        // This screen is finished before the next one starts, so pressing back there does not
        // return to phone verification. The zero transition arguments turn off the switch
        // animation.
        finish();

        Intent intent = new Intent(View_MemberJoin3Activity.this, View_MemberJoinActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Scheduled on a java.util.Timer thread once a second, starting one second after onCodeSent.
     * Each run posts to the UI thread so that views and remainingSeconds are touched there only.
     * The first tick shows "60초", and the tick that shows " 0초" cancels the timer, unlocks the
     * number fields and shows send again. The %2d format pads single digits with a space.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String timerString = String.format("%2d초", remainingSeconds);
                    timerLabel.setText(timerString);

                    if (remainingSeconds == 0)
                    {
                        countdownTimer.cancel();
                        sendAuthButton.setVisibility(View.VISIBLE);
                        countryCodeField.setEnabled(true);
                        phoneNumberField.setEnabled(true);
                        // After this reset, the decrement below runs in the same pass, which
                        // leaves the value at 59. The next onCodeSent sets it back to 60 before a
                        // new timer starts.
                        remainingSeconds = 60; // 초기화

                        timerString = String.format("%2d초", 60);
                        timerLabel.setText(timerString);
                    }

                    remainingSeconds--;
                }
            });
        }
    }

    /**
     * Asynchronously queries the Parse class named by AppConfig genderKey for profiles whose uuid
     * equals the device advertising id. It fetches only the three keys it reads. It skips the
     * query when the id is null or 10 characters or fewer. If the first match has isPermit false
     * (Parse getBoolean also gives false for a missing key), the dialog names the earlier account
     * and finishes the activity on OK. No match, or a permitted match, changes nothing. A query
     * error shows a busy-server dialog that ends the whole process on OK.
     */
    public void checkPermittedUser()
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().genderKey);

        List<String> selectKeys = Arrays.asList("isPermit", "email", "username");
        query.selectKeys(selectKeys);

        String pendingUuid = AppConfig.getInstance().getAdvertisingId();
        if (pendingUuid != null && pendingUuid.length() > 10)
        {
            query.whereEqualTo("uuid", pendingUuid);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null)
                    {
                        if (objects != null && objects.size() > 0)
                        {
                            ParseObject profile = objects.get(0);

                            boolean permitSoYou = profile.getBoolean("isPermit");
                            if (permitSoYou == false) {
                                String alertTitle = "알림";

                                String alertMessage = String.format(
                                        "꽃보다소개팅은 여러 아이디를 중복으로 사용하는 것이 불가능합니다.\n\n" +
                                        "회원님이 기존에 사용하신 아이디는 다음과 같습니다.\n\n" +
                                        "아이디 : %s\n" +
                                        "닉네임 : %s\n\n" +
                                        "기존에 사용하시던 아이디로 어플을 이용해주시기 바랍니다.",
                                        profile.getString("email"), profile.getString("username"));

                                AlertDialog.Builder diag;
                                diag = new AlertDialog.Builder(context);
                                diag.setPositiveButton("확인",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                diag.setCancelable(false);
                                diag.setTitle(alertTitle);
                                diag.setMessage(alertMessage);
                                AppConfig.getInstance().showDialogSafely(activity, diag);
                                return;
                            }
                        }
                    }
                    else
                    {
                        String alertTitle = "확인";
                        String alertMessage = "현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n" +
                                "(어플 종료 후 재시작시 자동로그인 됨.)\n(code_664)";

                        AlertDialog.Builder diag;
                        diag = new AlertDialog.Builder(context);
                        diag.setPositiveButton("확인",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                });
                        diag.setCancelable(false);
                        diag.setTitle(alertTitle);
                        diag.setMessage(alertMessage);
                        AppConfig.getInstance().showDialogSafely(activity, diag);
                    }
                }
            });
        }
    }

    /**
     * Hides the confirm button first so it cannot be pressed again while sign-in is pending;
     * signInWithPhoneCredential or the failure branch here shows it again. Only the length is
     * checked, not whether the characters are digits. When the code is wrong and no code was sent,
     * the null-id message below replaces the length message. For example, "12345" before any SMS
     * shows the e7457 text.
     */
    public void verifyAuthCode() {
        confirmAuthButton.setVisibility(View.GONE);

        String confirmNumber = confirmCodeField.getText().toString();

        String alertTitle = "알림";
        String alertMessage = "";

        boolean loginVerified = true;

        if (confirmNumber.length() != 6) {
            loginVerified = false;
            alertMessage = "인증번호는 6자리 숫자로 입력해주시기 바랍니다.";
        }

        if (verificationId == null)
        {
            loginVerified = false;

            String errorCode = "e7457";
            alertMessage = String.format(
                    "전화번호 인증이 실패하였습니다. (%s)\n\n" +
                    "mVerificationId == null",
                    errorCode);
        }

        if (loginVerified == false) {
            confirmAuthButton.setVisibility(View.VISIBLE);

            AlertDialog.Builder authDialogBuilder;
            authDialogBuilder = new AlertDialog.Builder(context);
            authDialogBuilder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            authDialogBuilder.setTitle(alertTitle);
            authDialogBuilder.setMessage(alertMessage);
            AppConfig.getInstance().showDialogSafely(activity, authDialogBuilder);

            return;
        }

        signInWithCode(verificationId, confirmNumber);
    }

    /**
     * Has no body. onCreate hides the resend button and never registers this activity as its click
     * listener.
     */
    public void resendAuthCode()
    {

    }

    /**
     * Replaces the default back behaviour with a confirmation dialog; the activity finishes only
     * through "중지하기". The top bar back button routes here too.
     */
    @Override
    public void onBackPressed() {
        String alertTitle = "가입중지";
        String alertMessage = "가입을 중지 하시겠습니까?";

        AlertDialog.Builder diag;
        diag = new AlertDialog.Builder(context);
        diag.setPositiveButton("중지하기",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        diag.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        diag.setTitle(alertTitle);
        diag.setMessage(alertMessage);
        AppConfig.getInstance().showDialogSafely(activity, diag);
    }

    /**
     * Dispatches clicks for the buttons that onCreate registers with this activity, matching on
     * their view ids.
     */
    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.ctrl_btn_send_auth) {
            sendAuthCode();
        }
        else if( v.getId() == R.id.ctrl_btn_resend_auth) {
            resendAuthCode();
        }
        else if( v.getId() == R.id.ctrl_btn_confirm_auth) {
            verifyAuthCode();
        }
        else if( v.getId() == R.id.ctrl_MemberJoinBtn ) {
            goToMemberJoin();
        }
    }

    /**
     * requestWindowFeature has to run before setContentView, and findViewById works only after it.
     * activity and context are set before any dialog code can use them. The phone callbacks are
     * assigned here so they exist before the user can press send.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 액션바 제거
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_view_member_join_main3);

        AppConfig.applyStatusBarColor(this, Color.rgb(255, 170, 170));

        activity = this;
        context = this;

        // 상단바 버튼
        //--------------------------------------------------------------------------------
        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View src) {
                onBackPressed();
            }
        });
        //--------------------------------------------------------------------------------

        sendAuthButton = (ImageButton) findViewById(R.id.ctrl_btn_send_auth);
        sendAuthButton.setOnClickListener(this);
        resendAuthButton = (ImageButton) findViewById(R.id.ctrl_btn_resend_auth);
        confirmAuthButton = (ImageButton) findViewById(R.id.ctrl_btn_confirm_auth);
        confirmAuthButton.setOnClickListener(this);
        joinButton = (ImageButton) findViewById(R.id.ctrl_MemberJoinBtn);
        joinButton.setOnClickListener(this);

        resendAuthButton.setVisibility(View.GONE);
        // Clears the sign-up gate value so that a success left from an earlier visit cannot let
        // goToMemberJoin through.
        AppConfig.getInstance().pendingValue = "";

        countryCodeField = (EditText) findViewById(R.id.ctrl_edit_phone_country);
        phoneNumberField = (EditText) findViewById(R.id.ctrl_edit_phone_number);
        confirmCodeField = (EditText) findViewById(R.id.ctrl_edit_phone_confirm);
        emailAlertLabel = (TextView) findViewById(R.id.ctrl_lb_email_alert);
        timerLabel = (TextView) findViewById(R.id.ctrl_lb_timer);
        confirmLabel = (TextView) findViewById(R.id.ctrl_lb_confirm);
        confirmLabel.setText("");

        // Only the phone number entry and send button show at first. onCodeSent,
        // onVerificationFailed or sign-in success reveal the rest.
        confirmCodeField.setVisibility(View.GONE);
        confirmAuthButton.setVisibility(View.GONE);
        joinButton.setVisibility(View.GONE);
        emailAlertLabel.setVisibility(View.GONE);
        timerLabel.setVisibility(View.GONE);

        phoneNumberField.setFocusableInTouchMode(true); // 키보드 보이게 하는 부분
        phoneNumberField.requestFocus();

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance();

        // Initialize phone auth callbacks
        verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);

                // Show the detected code and sign in with the phone credential once confirmed
                String verificationCode = credential.getSmsCode();
                confirmCodeField.setText(verificationCode);

                String alertTitle = String.format("인증번호 (%s)", verificationCode);
                String alertMessage = String.format("문자 메시지로 수신된 인증코드를 자동으로 감지하였습니다.");

                final PhoneAuthCredential credentialFinal = credential;

                AlertDialog.Builder authDialogBuilder;
                authDialogBuilder = new AlertDialog.Builder(context);
                authDialogBuilder.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                signInWithPhoneCredential(credentialFinal);
                            }
                        });

                authDialogBuilder.setCancelable(false);
                authDialogBuilder.setTitle(alertTitle);
                authDialogBuilder.setMessage(alertMessage);
                AppConfig.getInstance().showDialogSafely(activity, authDialogBuilder);

                verifyInProgress = false;
                updateStateForCredential(STATE_VERIFY_SUCCESS, credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);
                // A failure ends the current request, so the flag is cleared before the error is
                // shown.
                verifyInProgress = false;

                String phoneNumber = "";
                String code = "e5632";

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    phoneNumber = "폰 번호를 정확하게 입력해주세요.";
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.",
                            Snackbar.LENGTH_SHORT).show();

                    phoneNumber = "같은 전화번호로 연속하여 문자를 전송하여 한도를 초과하였습니다.\n\n" +
                            "(해당 번호는 4시간 이후 다시 인증 시도를 해주시기 바랍니다.)";
                } else {
                    phoneNumber = String.format("전화인증 오류가 발생하였습니다.\n" +
                            "(해당 번호는 4시간 이후 다시 인증 시도를 해주시기 바랍니다.)\n\n%s",
                            e.toString());
                }

                // Builds a dashed display title from the last eight digits. For example, "+82" and
                // "1012345678" give "(+82) 1012345678" (16 chars); a dash at index 8 makes "(+82)
                // 10-12345678", and a dash at length minus 4 (13) makes "(+82) 10-1234-5678".
                // validatePhoneInput guarantees enough length for both inserts.
                String formattedNumber = "(" + countryCodeField.getText().toString() + ") " + phoneNumberField.getText().toString();
                StringBuffer buf = new StringBuffer(formattedNumber);
                buf.insert(formattedNumber.length()-8, "-");
                buf.insert(buf.length()-4, "-");
                String alertTitle = buf.toString();

                AlertDialog.Builder authDialogBuilder;
                authDialogBuilder = new AlertDialog.Builder(context);
                authDialogBuilder.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                authDialogBuilder.setCancelable(false);
                authDialogBuilder.setTitle(alertTitle);

                String alertMessage = String.format(
                        "인증번호가 전송이 실패하였습니다. (%s)\n\n%s",
                        code, phoneNumber
                );

                authDialogBuilder.setMessage(alertMessage);
                AppConfig.getInstance().showDialogSafely(activity, authDialogBuilder);

                // After a failure the code entry views and the send button are all shown, and the
                // number fields are unlocked so a corrected number can be sent. No countdown is
                // started.
                updateStateForCurrentUser(STATE_VERIFY_FAILED);
                confirmCodeField.setVisibility(View.VISIBLE);
                confirmAuthButton.setVisibility(View.VISIBLE);
                timerLabel.setVisibility(View.VISIBLE);
                emailAlertLabel.setVisibility(View.VISIBLE);
                joinButton.setVisibility(View.VISIBLE);
                sendAuthButton.setVisibility(View.VISIBLE);

                countryCodeField.setEnabled(true);
                phoneNumberField.setEnabled(true);
                remainingSeconds = 60;
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:" + verificationId);

                // Same dash formatting as in onVerificationFailed, used here as the dialog title.
                String phoneNumber = "(" + countryCodeField.getText().toString() + ") " + phoneNumberField.getText().toString();
                StringBuffer buf = new StringBuffer(phoneNumber);
                buf.insert(phoneNumber.length()-8, "-");
                buf.insert(buf.length()-4, "-");
                phoneNumber = buf.toString();

                String alertMessage = String.format("인증번호가 전송되었습니다.\n\n" +
                        "문자가 도착하지 않을 경우 60초 후에 다시 시도해 주세요.\n\n\n" +
                        "휴대폰의 LTE 또는 5G가 켜져있는지도 확인 해주세요.");

                AlertDialog.Builder authDialogBuilder;
                authDialogBuilder = new AlertDialog.Builder(context);
                authDialogBuilder.setPositiveButton("확인",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                authDialogBuilder.setTitle(phoneNumber);
                authDialogBuilder.setMessage(alertMessage);
                AppConfig.getInstance().showDialogSafely(activity, authDialogBuilder);

                // Save verification ID and resending token so we can use them later
                View_MemberJoin3Activity.this.verificationId = verificationId;
                resendToken = token;

                updateStateForCurrentUser(STATE_CODE_SENT);
                confirmCodeField.setVisibility(View.VISIBLE);
                confirmAuthButton.setVisibility(View.VISIBLE);
                timerLabel.setVisibility(View.VISIBLE);
                emailAlertLabel.setVisibility(View.VISIBLE);
                joinButton.setVisibility(View.VISIBLE);
                sendAuthButton.setVisibility(View.GONE);

                // The number stays locked while a code is outstanding. CountdownTask unlocks it
                // after 60 ticks.
                countryCodeField.setEnabled(false);
                phoneNumberField.setEnabled(false);

                confirmAuthButton.setEnabled(true);
                confirmCodeField.setEnabled(true);

                confirmCodeField.setFocusableInTouchMode(true); // 키보드 보이게 하는 부분
                confirmCodeField.requestFocus();

                remainingSeconds = 60;
                confirmLabel.setText("");

                // A fresh Timer is needed for each code sent. The first tick comes after 1000 ms,
                // then every 1000 ms.
                countdownTimer = new Timer();
                countdownTimer.schedule(new CountdownTask(), 1000, 1000);
            }
        };

        // The Parse check runs in the background, so the screen is usable before its result
        // arrives.
        checkPermittedUser();
    }

    /**
     * Cancels the countdown so no more ticks post updates to a destroyed activity, then signs out
     * of Firebase.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // Sign out of Firebase
        signOutUser();
    }

    /**
     * Only verifyInProgress is restored. verificationId is not in the saved state, so after a
     * recreation it is null and verifyAuthCode refuses until a new code is sent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore instance state
        verifyInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verifyInProgress);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Locks the send button and the number fields before validating, and unlocks them again if
     * validation fails. On success the button stays hidden: onCodeSent keeps it hidden until the
     * countdown ends, while onVerificationFailed shows it again.
     */
    public void sendAuthCode()
    {
        sendAuthButton.setVisibility(View.GONE);
        countryCodeField.setEnabled(false);
        phoneNumberField.setEnabled(false);

        if (!validatePhoneInput()) {
            sendAuthButton.setVisibility(View.VISIBLE);
            countryCodeField.setEnabled(true);
            phoneNumberField.setEnabled(true);
            return;
        }

        sendVerificationCode(
            countryCodeField.getText().toString() +
            phoneNumberField.getText().toString()
        );
    }
}
