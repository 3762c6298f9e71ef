/*
 * Runs the first sign-up screen: the user enters an email id, a password, a nickname, their own
 * age, a preferred partner age range and a gender, and accepts two clause checkboxes. The email
 * and nickname are checked against Parse user records, either quietly when a field loses focus or
 * with dialogs from their buttons. Each check writes a validity flag and captures the accepted
 * value, and the picker dialogs set the age flags; the join button reads all of these in a fixed
 * order. Startup runs a per-device duplicate-account check that may close the screen, and it also
 * starts background fetches of the clause texts. A confirmed join runs signUp, then logIn, and
 * then moves on to View_MemberJoin2Activity.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class View_MemberJoinActivity extends Activity implements View.OnClickListener {
    /**
     * Both are set to this in onCreate so that anonymous listeners and callbacks can reach the
     * activity, since this inside them refers to the inner class.
     */
    private Activity activity;
    private Context context;
    ImageButton backButton;
    ImageButton idButton;
    ImageButton nicknameButton;
    ImageButton joinButton;
    Button clauseButton;
    Button clause2Button;
    CheckBox clauseCheck;
    CheckBox privacyCheck;
    Button ageButton;
    Button likeAgeMinButton;
    Button likeAgeMaxButton;
    EditText idEdit;
    EditText passEdit;
    EditText passConfirmEdit;
    EditText nicknameEdit;
    /**
     * Spinner for the sign-up and login network calls, managed only through toggleProgress; it is
     * created on the UI thread and dismissed through the AppConfig helper.
     */
    private ProgressDialog progressDialog;
    /**
     * Spinner shown by showLoading for the availability checks and while waiting for clause text;
     * a watcher thread dismisses it once loading becomes false.
     */
    private ProgressDialog loadingDialog;
    /**
     * Volatile because callbacks write it and the watcher thread started by showLoading polls it.
     */
    private volatile boolean loading = false;
    /**
     * These three flags are set only by the age picker dialogs, and the join button checks them in
     * the order own age, minimum, maximum.
     */
    boolean ageChosen = false;
    boolean minAgeChosen = false;
    boolean maxAgeChosen = false;
    /**
     * 0 means no gender selected, 1 is the man button and 2 is the girl button; the value is read
     * from the radio group only when the join button is pressed.
     */
    int gender = 0;
    /**
     * True only after a Parse query finished without error and found no user with the entered
     * email; every failing path sets it back to false.
     */
    boolean emailValid = false;
    /**
     * True only after a Parse query found no user whose username equals the entered nickname;
     * invalid input, a taken name or a query error reset it.
     */
    boolean nicknameValid = false;
    /**
     * These hold positions in the array_likeage_min and array_likeage_max resources, not ages. The
     * picker dialogs compare them with the position the user picks in the other dialog.
     */
    int likeAgeMin = 0;
    int likeAgeMax = 0;
    /**
     * 0 means the own age has not been picked yet, and the minimum age picker refuses to open
     * while it is 0.
     */
    int myAge = 0;
    /**
     * Null until the matching background query returns a row; the clause buttons open the viewer
     * with these texts.
     */
    String clauseText = null;
    String privacyText = null;
    /**
     * Set when the clause query finishes, whether or not it found text, so that a waiting thread
     * can stop polling.
     */
    volatile boolean clauseLoaded = false;
    volatile boolean privacyLoaded = false;
    /**
     * The values captured when the check succeeded. signUp sends these, not the current field
     * text, and the join button requires at least 6 and 2 characters respectively.
     */
    String email = "";
    String nickname = "";
    RadioGroup genderGroup;
    RadioButton manButton;
    RadioButton girlButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_member_join_main);

        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

        activity = this;
        context = this;
        backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
        // Sends the on-screen back arrow through onBackPressed, so it shows the same stop-sign-up
        // confirmation as the hardware back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        idButton = (ImageButton)findViewById(R.id.ctrl_btn_ID);
        // The id, nickname, join and both clause buttons share the activity's onClick, which
        // branches on the view id.
        idButton.setOnClickListener(this);

        nicknameButton = (ImageButton)findViewById(R.id.ctrl_btn_Nickname);
        nicknameButton.setOnClickListener(this);

        joinButton = (ImageButton)findViewById(R.id.ctrl_MemberJoinBtn);
        joinButton.setOnClickListener(this);

        clauseButton = (Button)findViewById(R.id.ctrl_btn_clause);
        clauseButton.setOnClickListener(this);

        clause2Button = (Button)findViewById(R.id.ctrl_btn_clause2);
        clause2Button.setOnClickListener(this);

        EditText myInfo;
        myInfo = (EditText)findViewById(R.id.ctrl_edit_Profile_MyIntro);

        idEdit = (EditText)findViewById(R.id.ctrl_edit_ID);
        // The second argument is the new focus state, so the check runs only when the id field
        // loses focus. show=false means there is no loading spinner, problems are reported as
        // toasts, and a success passes silently. Exceptions are swallowed.
        idEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean anyReason) {
                if(anyReason == false) {
                    try { checkEmail(false); } catch(Exception e) {}
                }
            }
        });

        nicknameEdit = (EditText)findViewById(R.id.ctrl_edit_Nickname);
        // Same as the id field: on losing focus the nickname gets the quiet availability check,
        // which updates nicknameValid and the captured nickname.
        nicknameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean anyReason) {
                if(anyReason == false) {
                    try { checkNickname(false); } catch(Exception e) {}
                }
            }
        });

        passEdit = (EditText)findViewById(R.id.ctrl_edit_Pass);
        passConfirmEdit = (EditText)findViewById(R.id.ctrl_edit_PassConfirm);

        clauseCheck = (CheckBox)findViewById(R.id.ctrl_check_clause);
        // Hides the soft keyboard and clears focus from both text fields. Clearing focus fires
        // their focus listeners, so ticking a checkbox also runs the quiet email and nickname
        // checks.
        clauseCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // getCurrentFocus returns null when no view has focus, and the guard avoids
                    // calling getWindowToken on null.
                    if(activity.getCurrentFocus() != null) {
                        InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                // Clearing focus from a field that does not hold it triggers no focus change, so
                // only the field that was focused gets rechecked.
                idEdit.clearFocus();
                nicknameEdit.clearFocus();
            }
        });

        privacyCheck = (CheckBox)findViewById(R.id.ctrl_check_clause2);
        privacyCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if(activity.getCurrentFocus() != null) {
                        InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                idEdit.clearFocus();
                nicknameEdit.clearFocus();
            }
        });

        ageButton = (Button)findViewById(R.id.ctrl_spinner_btn_Age);
        ageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                try {
                    if(activity.getCurrentFocus() != null) {
                        InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                idEdit.clearFocus();
                nicknameEdit.clearFocus();

                // Entries of array_age are parsed with Integer.parseInt once picked, so each one
                // must be a plain integer string.
                final String items[] = view.getResources().getStringArray(R.array.array_age);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("본인의 나이를 선택하세요.")
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ageButton.setText(items[which]);
                                // Reads the age back from the button text that was just set, so
                                // myAge equals the picked entry.
                                myAge = Integer.parseInt(ageButton.getText().toString());
                                dialog.dismiss();
                                ageChosen = true;

                                // Suggests a partner range of five years either side, clamped to
                                // 20..59. For example, age 23 gives 18..28, which becomes 20..28;
                                // age 57 gives 52..62, which becomes 52..59.
                                int miniAge = myAge - 5;
                                int maxiAge = myAge + 5;

                                if(miniAge < 20) miniAge = 20;
                                if(maxiAge > 59) maxiAge = 59;

                                likeAgeMinButton.setText(String.valueOf(miniAge));
                                likeAgeMaxButton.setText(String.valueOf(maxiAge));
                                // Turns the suggested ages into positions in the range arrays.
                                // indexOf gives -1 when the computed age string is not listed in
                                // the array.
                                likeAgeMin = Arrays.asList(getResources().getStringArray(R.array.array_likeage_min)).indexOf(String.valueOf(miniAge));
                                likeAgeMax = Arrays.asList(getResources().getStringArray(R.array.array_likeage_max)).indexOf(String.valueOf(maxiAge));

                                // Choosing one's own age marks both range bounds as chosen, so the
                                // join checks pass without the user opening either range picker.
                                minAgeChosen = true;
                                maxAgeChosen = true;
                            }
                        }
                ).create();
                dialog.show();
            }
        });

        likeAgeMinButton = (Button)findViewById(R.id.ctrl_spinner_btn_LikeAge_min);
        likeAgeMinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                try {
                    if(activity.getCurrentFocus() != null) {
                        InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                idEdit.clearFocus();
                nicknameEdit.clearFocus();

                // Refuses to open the minimum picker until the own age is picked, because the
                // lower-limit rule below is measured from myAge.
                if(myAge == 0) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder2.setMessage("본인의 나이를 먼저 선택해 주세요.");
                    AppConfig.getInstance().showDialogSafely(activity, builder2);
                }
                else {
                    final String items[] = view.getResources().getStringArray(R.array.array_likeage_min);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("상대방의 최소나이를 선택하세요.")
                            .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Rejects a minimum whose position is beyond the chosen
                                    // maximum's position and shows the max-must-be-at-least-min
                                    // message. The picker closes and the earlier minimum stays
                                    // unchanged.
                                    if (maxAgeChosen && which > likeAgeMax) {
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                        builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder2.setMessage("최대나이가 최소나이보다 같거나 커야 됩니다.");
                                        AppConfig.getInstance().showDialogSafely(activity, builder2);
                                        dialog.dismiss();
                                        return;
                                    } else if (Integer.parseInt(items[which]) < myAge - 10) {
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                        builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder2.setMessage("선택하신 상대 이성의 최소나이가 너무 적습니다.");
                                        AppConfig.getInstance().showDialogSafely(activity, builder2);
                                        dialog.dismiss();
                                        return;
                                    }

                                    // Only an accepted pick reaches this point; it updates the
                                    // button text, the flag and the stored position together.
                                    likeAgeMinButton.setText(items[which]);
                                    dialog.dismiss();
                                    minAgeChosen = true;
                                    likeAgeMin = which;
                                }
                            }
                    ).create();
                    dialog.show();
                }
            }
        });

        likeAgeMaxButton = (Button)findViewById(R.id.ctrl_spinner_btn_LikeAge_max);
        likeAgeMaxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                try {
                    if(activity.getCurrentFocus() != null) {
                        InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                idEdit.clearFocus();
                nicknameEdit.clearFocus();

                // Unlike the minimum picker, this one has no own-age guard, so the maximum can be
                // set before the own age. Picking the own age later overwrites it with the
                // suggested value.
                final String items[] = view.getResources().getStringArray(R.array.array_likeage_max);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("상대방의 최대나이를 선택하세요.")
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Rejects a maximum whose position is below the chosen
                                        // minimum's position; equal positions are allowed.
                                        if(minAgeChosen && likeAgeMin > which) {
                                            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                            builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder2.setMessage("최대나이가 최소나이보다 같거나 커야 됩니다.");
                                            AppConfig.getInstance().showDialogSafely(activity, builder2);
                                            dialog.dismiss();
                                            return;
                                        }

                                        // Stores the accepted maximum as both the button text,
                                        // which signUp parses, and the position used by the
                                        // minimum picker's check.
                                        likeAgeMaxButton.setText(items[which]);
                                        dialog.dismiss();
                                        maxAgeChosen = true;
                                        likeAgeMax = which;
                                    }
                                }
                        ).create();
                dialog.show();
            }
        });

        // 성별 선택
        genderGroup = (RadioGroup)findViewById(R.id.radioGroup_Gender);

        girlButton = (RadioButton)findViewById(R.id.ctrl_Segment_Gender_girl);
        // Clicking a radio button only confirms the choice with a toast and drops keyboard focus.
        // The stored gender is derived from the group's checked id when the join button is
        // pressed.
        girlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "당신은 여자를 선택하였습니다.", Toast.LENGTH_SHORT).show();
                try {
                    if(activity.getCurrentFocus() != null) {
                        InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                idEdit.clearFocus();
                nicknameEdit.clearFocus();
            }
        });

        manButton = (RadioButton)findViewById(R.id.ctrl_Segment_Gender_man);
        manButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "당신은 남자를 선택하였습니다.", Toast.LENGTH_SHORT).show();
                try {
                    if(activity.getCurrentFocus() != null) {
                        InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                } catch(Exception e) { e.printStackTrace(); }
                idEdit.clearFocus();
                nicknameEdit.clearFocus();
            }
        });

        // Starts the background fetches of the terms and privacy texts. loadClause2's callback
        // chains to loadClause3.
        loadClause();
        loadClause2();

        // Runs last in onCreate, so that its dialog, which may close the screen, appears over the
        // fully built form.
        checkDuplicateLogin();
    }

    /**
     * Looks up the record for this device's advertising id in the table named by
     * AppConfig.genderKey. If that record has isPermit false, the user is shown the existing
     * account's email and nickname and the screen closes. A query error shows a dialog that ends
     * the whole process.
     */
    public void checkDuplicateLogin() {
        // 중복 회원가입 방지
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().genderKey); // 기존에 여러 계정을 가입한 적이 있는지 체크하는 행
        // Fetches only the three fields read in the callback.
        query.selectKeys(Arrays.asList("isPermit", "email", "username"));
        String uuid = AppConfig.getInstance().getAdvertisingId();
        // The check is skipped when the advertising id is null or 10 characters or shorter, and
        // the sign-up form then stays usable.
        if(uuid != null && uuid.length() > 10) {
            query.whereEqualTo("uuid", uuid);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> mobileArray, ParseException e) {
                    if (e == null) {
                        // Only the first matching record is examined. No match, or isPermit true,
                        // leaves the form open.
                        if (mobileArray != null && mobileArray.size() > 0) {
                            ParseObject mobile = mobileArray.get(0);
                            if (mobile.getBoolean("isPermit") == false) {
                                String msg = String.format("꽃보다소개팅은 여러 아이디를 중복으로 사용하는 것이 불가능합니다.\n\n" +
                                        "회원님이 기존에 사용하신 아이디는 다음과 같습니다.\n\n" +
                                        "아이디 : %s\n" +
                                        "닉네임 : %s\n\n" +
                                        "기존에 사용하시던 아이디로 어플을 이용해주시기 바랍니다.",
                                        mobile.getString("email"), mobile.getString("username"));

                                AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                                builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                // A dialog that cannot be cancelled keeps back or an outside tap
                                // from closing it, so its button, which finishes the activity, is
                                // the only way out.
                                builder2.setCancelable(false);
                                builder2.setTitle("알림");
                                builder2.setMessage(msg);
                                AppConfig.getInstance().showDialogSafely(activity, builder2);
                                return;
                            }
                        }
                    }
                    else {
                        // Any query error ends the app through a dialog that cannot be cancelled,
                        // rather than letting sign-up continue unchecked.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // killProcess ends the whole application process, not just this
                                // activity.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        builder2.setCancelable(false);
                        builder2.setTitle("확인");
                        builder2.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_664)");
                        AppConfig.getInstance().showDialogSafely(activity, builder2);
                    }
                }
            });
        }
    }

    /**
     * show=true comes from the nickname button and gives a loading spinner plus result dialogs.
     * show=false comes from focus loss and gives toasts, with success reported silently.
     */
    public void checkNickname(final boolean show) {
        // The local format check runs first; input that fails it never reaches the network.
        if(isValidNickname(nicknameEdit.getText().toString()) == true) {
            if(show) showLoading(true);

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // The nickname is matched against the username field, because signUp stores the
            // nickname as the Parse username.
            query.whereEqualTo("username", nicknameEdit.getText().toString());

            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> parseUserList, ParseException e) {
                    if (e == null) {
                        // Any matching user means the name is taken; nicknameValid is cleared and
                        // the captured nickname is left as it was.
                        if (parseUserList.size() > 0) {
                            // 이미 같은 닉네임으로 가입된 계정이 있다면...
                            nicknameValid = false;
                            String msg = "이미 사용중인 닉네임 입니다.";
                            if(show) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(msg);
                                AppConfig.getInstance().showDialogSafely(activity, builder);
                            }
                            else {
                                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            // 성공적으로 해당 닉네임이 가능한 경우...
                            nicknameValid = true;
                            // The nickname is captured from the field text at the time of the
                            // callback, not at the time of the request.
                            nickname = nicknameEdit.getText().toString();
                            if(show) {
                                String msg = "사용 가능한 닉네임 입니다.";
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(msg);
                                AppConfig.getInstance().showDialogSafely(activity, builder);
                            }
                        }
                    } else {
                        // 쿼리가 failed 되는 상황
                        nicknameValid = false;
                        // A failed query counts as not available, so the join button keeps asking
                        // for a nickname check until one succeeds.
                        Toast toast = Toast.makeText(context, "현재 닉네임 중복조회가 가능한 상태가 아닙니다.", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    // The spinner is released only when show was true, which matches the only case
                    // that started it.
                    if(show) showLoading(false);
                }
            });
        }
        else {
            // 닉네임 체크 fail
            nicknameValid = false;

            // On a format failure the button path lists the rules: no symbols or spaces, 2 to 10
            // characters, and no digit first.
            if(show) {
                String msg = "닉네임을 올바르게 입력해주세요. (특수문자x, 공백x, 2자 이상 ~ 10자 이하, 첫째글자 숫자불가.)";
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setMessage(msg);
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
            else {
                Toast.makeText(context, "닉네임을 올바르게 입력해주세요.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Mirrors checkNickname for the email field: show selects between dialogs with a spinner and
     * quiet toasts. Success captures the email and sets emailValid.
     */
    public void checkEmail(final boolean show) {
        if(isValidEmail(idEdit.getText().toString()) == true) {
            if(show) showLoading(true);

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // The entered text is matched exactly against the users' email field.
            query.whereEqualTo("email", idEdit.getText().toString());

            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> parseUserList, ParseException e) {
                    if (e == null) {
                        if (parseUserList.size() > 0) {
                            // 이미 같은 아이디로 가입된 계정이 있다면...
                            emailValid = false;
                            String msg = "이미 사용중인 아이디 입니다.";
                            ParseUser user = parseUserList.get(0);
                            // When the first matching user has member_status 13, the taken-id
                            // message is replaced by the withdrawn-account message; emailValid
                            // stays false in both cases.
                            if(user.getInt("member_status") == 13) {
                                msg = "회원탈퇴 처리된 아이디 입니다.";
                            }

                            if(show) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setMessage(msg);
                                AppConfig.getInstance().showDialogSafely(activity, builder);
                            }
                            else {
                                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            // 성공적으로 해당 아이디가 가능한 경우...
                            String yourEmail = String.format("%s", idEdit.getText().toString());
                            // The "%s" format leaves the text unchanged, so the captured email is
                            // exactly the field text at callback time.
                            email = yourEmail;

                            if(show) {
                                String msg = "사용 가능한 아이디 입니다.";
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                // The button path puts the accepted address in the dialog title so
                                // the user can confirm what will be registered.
                                builder.setTitle(yourEmail);
                                builder.setMessage(msg);
                                AppConfig.getInstance().showDialogSafely(activity, builder);
                            }
                            emailValid = true;
                        }
                    } else {
                        // 쿼리가 failed 되는 상황
                        emailValid = false;
                        // Query errors clear emailValid and always report with a toast, even on
                        // the button path.
                        Toast toast = Toast.makeText(context, "현재 아이디 중복조회가 가능한 상태가 아닙니다.", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                    if(show) showLoading(false);
                }
            });
        }
        else {
            // 아이디 체크 fail
            if(show) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String msg = "올바르지 않은 이메일 형식입니다. 가입을 원하는 이메일을 형식에 맞게 정확히 입력해주세요.";
                builder.setMessage(msg);
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
            else {
                String msg = "올바르지 않은 이메일 형식입니다. 가입을 원하는 이메일을 형식에 맞게 정확히 입력해주세요.";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }

            // A format failure clears emailValid on both the quiet and the button path.
            emailValid = false;
        }
    }

    /**
     * Called after a successful sign-up, with the nickname as id because it was stored as the
     * username. On success it saves a value derived from the password and moves to the second join
     * screen.
     */
    public void logIn(final String id, final String password) {
        try {
            if(activity.getCurrentFocus() != null) {
                InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch(Exception e) { e.printStackTrace(); }
        // Minimum lengths of 2 for the id and 3 for the password. Anything shorter ends in a
        // dialog that kills the process.
        if(id.length() >= 2 && password.length() >= 3) {
            toggleProgress(true);

            ParseUser.logInInBackground(id, password, new LogInCallback() {
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        SharedPreferences prefs = getSharedPreferences("LoginInfo_Preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stores the value that LoungeSessionController.hashPassword derives from
                        // the password and the new user's object id under user_password. signUp
                        // has already stored user_id in the same preferences file.
                        editor.putString("user_password", LoungeSessionController.hashPassword(password, user.getObjectId()));
                        // commit writes synchronously, so the value is stored before the next
                        // screen starts.
                        editor.commit();

                        // Moves to the second join step with no transition animation and finishes
                        // this screen so back cannot return to the form.
                        Intent intent = new Intent(context, View_MemberJoin2Activity.class);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                    }
                    else {
                        // Login failure right after sign-up shows a dialog that cannot be
                        // cancelled, and its button kills the process.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        builder2.setCancelable(false);
                        builder2.setTitle("확인");
                        builder2.setMessage("회원 가입에 문제가 있습니다.\n\n지속적으로 회원 가입에 문제가 있을시에는 어플을 지웠다가 다시 설치해주시기 바랍니다.\n(code_17851)");
                        AppConfig.getInstance().showDialogSafely(activity, builder2);
                    }

                    // Runs after both branches, so the progress dialog is dismissed even after
                    // finish() on the success path.
                    toggleProgress(false);
                }
            });
        }
        else {
            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
            builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            builder2.setCancelable(false);
            builder2.setTitle("확인");
            builder2.setMessage("회원 가입에 문제가 있습니다.\n\n지속적으로 회원 가입이 안될시에는 어플을 지웠다가 다시 설치해주시기 바랍니다.\n(code_7831)");
            AppConfig.getInstance().showDialogSafely(activity, builder2);
        }
    }

    public boolean isValidEmail(String email) {
        boolean err = false;
        // Local part: letters, digits, '_', '-' or '+', with optional dot-separated segments.
        // Domain: a label, optional dot labels, then a final label of at least two letters.
        String regex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        if(m.matches()) { err = true; }
        return err;
    }

    public boolean isValidNickname(String nickname) {
        boolean err = false;
        // The first character must be a Latin letter or a precomposed Hangul syllable, followed by
        // 1 to 9 letters, digits or syllables, so the length is 2 to 10. "a1" passes, "1abc"
        // fails, and any space or symbol fails.
        String regex = "^[A-Za-z가-힣][A-Z0-9a-z가-힣]{1,9}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(nickname);
        if(m.matches()) { err = true; }
        return err;
    }

    /**
     * Counts how many of three classes occur at least once: Latin letter, ASCII digit, and any
     * other character. At least two classes are required. "abcd1234" passes with 2, "abcdefgh"
     * fails with 1, and "abc!@#" passes. Length is checked by the caller.
     */
    public boolean isValidPassword(String password) {
        Pattern letterPattern = Pattern.compile("[a-zA-Z]");
        Pattern digitPattern = Pattern.compile("[0-9]");
        // Any character outside a-z, A-Z and 0-9, including spaces and Hangul, counts as a special
        // character here.
        Pattern specialPattern = Pattern.compile("[^a-zA-Z0-9]");

        Matcher hasLetter = letterPattern.matcher(password);
        Matcher hasDigit = digitPattern.matcher(password);
        Matcher hasSpecial = specialPattern.matcher(password);

        // 영문, 숫자, 특수문자 중 2종류 이상 조합
        int numCount = 0;
        // A single find() per matcher is enough, because only the presence of a class matters, not
        // how many times it occurs.
        if (hasLetter.find()) numCount++;
        if (hasDigit.find()) numCount++;
        if (hasSpecial.find()) numCount++;
        return (numCount >= 2);
    }

    /**
     * Fetches the terms text: one validated row of type join_clause1 from the table named by
     * AppConfig.chatTable, served from the local cache when a cached result is no older than four
     * hours.
     */
    public void loadClause() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().chatTable);
        query.selectKeys(Arrays.asList("message_contents"));
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(1000 * 60 * 60 * 4); // 4시간 지나면 캐시삭제 (즉 4시간 캐시유지)
        query.whereEqualTo("message_type", "join_clause1");
        query.whereEqualTo("is_validate_msg", true); // 검수를 완료한 메시지만 조회
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if(e == null && parseObjects.size() > 0) {
                    ParseObject object = parseObjects.get(0);
                    clauseText = object.getString("message_contents");
                }
                // Set on every completion, including errors and empty results, so the waiting
                // thread in onClick can stop and hide the spinner.
                clauseLoaded = true;
            }
        });
    }

    /**
     * Same query shape as loadClause, for the privacy text of type join_clause2. It chains
     * loadClause3 whatever the outcome.
     */
    public void loadClause2() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().chatTable);
        query.selectKeys(Arrays.asList("message_contents"));
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(1000 * 60 * 60 * 4); // 4시간 지나면 캐시삭제 (즉 4시간 캐시유지)
        query.whereEqualTo("message_type", "join_clause2");
        query.whereEqualTo("is_validate_msg", true); // 검수를 완료한 메시지만 조회
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if(e == null && parseObjects.size() > 0) {
                    ParseObject object = parseObjects.get(0);
                    privacyText = object.getString("message_contents");
                }
                // Marks the wait as over even when no text arrived; privacyText then stays null
                // and the button does nothing more.
                privacyLoaded = true;

                // Chaining here sends the third clause request only after the privacy request has
                // completed.
                loadClause3();
            }
        });
    }

    /**
     * Fetches one more validated clause and stores it on the AppConfig singleton instead of this
     * activity, where it outlives this screen.
     */
    public void loadClause3() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().chatTable);
        query.selectKeys(Arrays.asList("message_contents"));
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(1000 * 60 * 60 * 4); // 4시간 지나면 캐시삭제 (즉 4시간 캐시유지)
        query.whereEqualTo("message_type", "join_clause2_130317");
        query.whereEqualTo("is_validate_msg", true); // 검수를 완료한 메시지만 조회
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if(e == null) {
                    ParseObject object = parseObjects.get(0);
                    AppConfig.getInstance().privacyClauseText = object.getString("message_contents");
                }
            }
        });
    }

    /**
     * Replaces the default back action with a confirmation. The stop button finishes the screen
     * and cancel keeps the form and its entered data.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton("중지하기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setTitle("가입중지");
        builder.setMessage("가입을 중지 하시겠습니까?");
        AppConfig.getInstance().showDialogSafely(activity, builder);
    }

    @Override
    public void onClick(View v) {
        // The id button runs the full email check with dialogs and a spinner, after hiding the
        // keyboard.
        if(v.getId() == R.id.ctrl_btn_ID) {
            try {
                if(activity.getCurrentFocus() != null) {
                    InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch(Exception e) { e.printStackTrace(); }

            checkEmail(true);
        }
        else if(v.getId() == R.id.ctrl_btn_Nickname) {
            try {
                if(activity.getCurrentFocus() != null) {
                    InputMethodManager manager = (InputMethodManager)activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch(Exception e) { e.printStackTrace(); }
            checkNickname(true);
        }
        else if(v.getId() == R.id.ctrl_btn_clause) {
            // If the terms text is already loaded, the viewer opens at once with the title and
            // contents passed as extras.
            if(clauseText != null) {
                Intent intent = new Intent(context, View_ClauseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "이용약관");
                bundle.putString("contents", clauseText);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }

            // Otherwise a background thread polls every 30 ms until the text arrives or the load
            // finishes. The do-while sleeps at least once before the first test.
            showLoading(true);
            Thread waitTextThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        do {
                            Thread.sleep(30);
                        } while (clauseText == null && !clauseLoaded);

                        // The load finished without text, so the spinner is released and nothing
                        // opens.
                        if (clauseText == null) {
                            showLoading(false);
                            return;
                        }

                        Intent intent = new Intent(context, View_ClauseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "이용약관");
                        bundle.putString("contents", clauseText);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        // showLoading(false) only clears the volatile flag, so calling it from
                        // this background thread lets showLoading's watcher dismiss the dialog.
                        showLoading(false);
                    }
                    catch(Exception e) {}
                }
            });
            waitTextThread.start();
        }
        else if(v.getId() == R.id.ctrl_btn_clause2) {
            // Same flow as the terms button for the privacy text, with its own title and loaded
            // flag.
            if(privacyText != null) {
                Intent intent = new Intent(context, View_ClauseActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "개인정보 처리방침");
                bundle.putString("contents", privacyText);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }

            // Waits on privacyText and privacyLoaded, which are filled by loadClause2's callback.
            showLoading(true);
            Thread waitTextThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        do {
                            Thread.sleep(30);
                        } while (privacyText == null && !privacyLoaded);

                        if (privacyText == null) {
                            showLoading(false);
                            return;
                        }

                        Intent intent = new Intent(context, View_ClauseActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("title", "개인정보 처리방침");
                        bundle.putString("contents", privacyText);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        showLoading(false);
                    }
                    catch(Exception e) {}
                }
            });
            waitTextThread.start();
        }
        else if(v.getId() == R.id.ctrl_MemberJoinBtn) {
            String errMsg = "";
            String errTitle = "";
            boolean err = false;
            // getCheckedRadioButtonId returns -1 when no button is checked, so a positive id means
            // one was chosen.
            int selectId = genderGroup.getCheckedRadioButtonId();
            if(selectId > 0) {
                RadioButton selectRadio = (RadioButton) findViewById(selectId);
                // Maps the checked button to the stored code: girl is 2 and man is 1.
                if(selectRadio.getId() == R.id.ctrl_Segment_Gender_girl) { gender = 2; }
                else if(selectRadio.getId() == R.id.ctrl_Segment_Gender_man) { gender = 1; }
            }
            else {
                gender = 0;
                errMsg = "자신의 성별을 선택해주세요.";
                errTitle = "성별 입력 오류";
                err = true;
            }
            // 아래 항목에 오류가 있으면 성별 오류 대신 그 오류를 보여준다
            if((email.length() >= 6 && emailValid) == false) {
                err = true;
                errMsg = "아이디 중복확인 버튼을 눌러 아이디 중복체크를 해주세요.";
                errTitle = "아이디 입력 오류";
            }
            else if(passEdit.length() < 8) {
                err = true;
                errMsg = "비밀번호를 8글자 이상 입력해주세요.";
                errTitle = "비밀번호 입력 오류";
            }
            else if(isValidPassword(passEdit.getText().toString()) == false) {
                err = true;
                errMsg = "영문, 숫자, 특수문자 중 2종류 이상을 조합하여 주세요.";
                errTitle = "비밀번호 입력 오류";
            }
            else if(passConfirmEdit.getText().toString().equals(passEdit.getText().toString()) == false) {
                err = true;
                errMsg = "입력하신 비밀번호와 재입력 비밀번호가 서로 다릅니다. 비밀번호를 다시 확인해주세요.";
                errTitle = "비밀번호 입력 오류";
            }
            else if((nickname.length() >= 2 && nicknameValid) == false) {
                err = true;
                errMsg = "닉네임 중복확인 버튼을 눌러 닉네임 중복체크를 해주세요.";
                errTitle = "닉네임 입력 오류";
            }
            else if(ageChosen == false) {
                err = true;
                errMsg = "나이를 선택해주세요.";
                errTitle = "나이 선택 오류";
            }
            else if(minAgeChosen == false) {
                err = true;
                errMsg = "원하시는 상대이성의 최소나이를 선택해주세요.";
                errTitle = "이성 최소나이 선택 오류";
            }
            else if(maxAgeChosen == false) {
                err = true;
                errMsg = "원하시는 상대이성의 최대나이를 선택해주세요.";
                errTitle = "이성 최대나이 선택 오류";
            }
            else if(clauseCheck.isChecked() == false) {
                err = true;
                errMsg = "서비스 이용약관을 확인 후 동의해주세요.";
                errTitle = "이용약관 동의";
            }
            else if(privacyCheck.isChecked() == false) {
                err = true;
                errMsg = "개인정보 처리방침을 확인 후 동의해주세요.";
                errTitle = "개인정보 수집 및 이용 동의";
            }

            // Any failure shows a single dialog with the chosen title and message and stops
            // without contacting the server.
            if(err) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle(errTitle);
                builder.setMessage(errMsg);
                AppConfig.getInstance().showDialogSafely(activity, builder);
                return;
            }

            // All checks passed; one more confirmation is required, and only its positive button
            // starts signUp.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton("가입하기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    signUp();
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("가입확인");
            builder.setMessage("꽃보다소개팅에 가입하시겠습니까?");
            AppConfig.getInstance().showDialogSafely(activity, builder);
        }
    }

    /**
     * Builds a new Parse user from the captured nickname (as username) and email, the current
     * password field, and the chosen profile values. On success it offers a dialog whose button
     * runs logIn.
     */
    public void signUp() {
        toggleProgress(true);

        ParseUser user = new ParseUser();
        user.setUsername(nickname);
        user.setPassword(passEdit.getText().toString());
        user.setEmail(email);

        // Some greetings appear several times, which weights the random pick. The plain first
        // greeting fills 4 of the 12 slots, so it is chosen with probability 4/12.
        String[] intro = {
                "안녕하세요", "안녕하세요", "안녕하세요", "안녕하세요", "안녕하세요~", "안녕하세요.", "안녕하세요 :)",
                "반가워요", "반가워요", "반가워요.", "반가워요~", "반가워요 :)"
        };

        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(intro));
        Random rd = new Random(); // 랜덤 객체 생성
        // nextInt(size) returns 0..11, so every index is in range.
        String userIntro = arrayList.get(rd.nextInt(arrayList.size())); // 무작위 인사말 선택

        user.put("pf_myintro", userIntro);
        // The ages are parsed from the button texts set by the pickers, so they match what the
        // user saw on screen.
        user.put("pf_age", Integer.parseInt(ageButton.getText().toString()));
        user.put("pf_gender", gender);
        user.put("pf_min_age", Integer.parseInt(likeAgeMinButton.getText().toString()));
        user.put("pf_max_age", Integer.parseInt(likeAgeMaxButton.getText().toString()));
        // The heart, login and xp counters all start at zero for a new account.
        user.put("store_heart", 0);
        user.put("store_heart_bonus", 0);
        // member_status starts at 7; checkEmail treats 13 as a withdrawn account.
        user.put("member_status", 7);
        user.put("store_heart_attend", 0);
        user.put("store_heart_cash", 0);
        user.put("store_heart_use", 0);
        user.put("store_pay_cash", 0);
        user.put("user_continue_login", 0);
        user.put("user_total_login", 0);
        user.put("xp_total", 0);
        user.put("xp_lake", 0);
        user.put("xp_flower", 0);
        user.put("xp_luck", 0);
        user.put("xp_love", 0);
        user.put("xp_sun", 0);
        user.put("xp_friend", 0);
        user.put("xp_dog", 0);
        user.put("xp_cat", 0);
        user.put("pf_help", 0);
        // Records the device's Android release string with the account.
        user.put("deviceVersion", android.os.Build.VERSION.RELEASE);

        // A uid is attached only when AppConfig.isLoading is set and pendingKey is at least 20
        // characters.
        if(AppConfig.getInstance().isLoading && AppConfig.getInstance().pendingKey.length() >= 20) {
            user.put("uid", AppConfig.getInstance().pendingKey);
        }

        if(AppConfig.getInstance().isLoading) {
            AppConfig.getInstance().pendingValue.length();
        }

        // Runs in the background; the callback shows its dialogs and hides the progress dialog on
        // both branches.
        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    ParseUser user = ParseUser.getCurrentUser();
                    SharedPreferences prefs = getSharedPreferences("LoginInfo_Preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saves the email under user_id; logIn later adds user_password to the same
                    // preferences file.
                    editor.putString("user_id", email);
                    editor.commit();

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Logs in with the nickname, because it was registered as the
                            // username, and the password field as it reads when the button is
                            // pressed.
                            logIn(nickname, passEdit.getText().toString());
                        }
                    });
                    // The dialog cannot be cancelled, so the user cannot skip the login step that
                    // leads to the next screen.
                    builder2.setCancelable(false);
                    builder2.setTitle("확인");
                    builder2.setMessage("회원가입이 완료되었습니다.\n\n이제 추가정보를 입력해주세요.");
                    AppConfig.getInstance().showDialogSafely(activity, builder2);
                    toggleProgress(false);
                }
                else {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // On failure the form stays filled, and the user can press join again.
                    builder2.setTitle("에러");
                    builder2.setMessage("가입실패 (유저등록 실패_e01)");
                    AppConfig.getInstance().showDialogSafely(activity, builder2);
                    toggleProgress(false);
                    // The Parse error text is printed to standard output only; the user sees a
                    // fixed message.
                    System.out.println(e.getMessage());
                }
            }
        });
    }

    /**
     * Showing posts the dialog creation to the UI thread, so it can be called from callbacks.
     * Hiding dismisses the current dialog through the AppConfig helper when one exists.
     */
    public void toggleProgress(final boolean bShowProgress) {
        final Activity self = this;
        if (!bShowProgress) {
            if (progressDialog != null) {
                AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
            }
        }
        else {
            // Skips showing while the activity is finishing, because a dialog cannot be shown for
            // a finishing activity.
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(self, null,null);
                        if (progressDialog != null) {
                            // Replaces the dialog's content with a bare ProgressBar, so only a
                            // spinner is shown and no title or message.
                            progressDialog.setContentView(new ProgressBar(self));
                        }
                    }
                });
            }
        }
    }

    /**
     * Must be called with true on the UI thread, because it creates the dialog directly. Passing
     * false only clears the flag, so it can come from any thread.
     */
    public void showLoading(final boolean show) {
        if(show) {
            loadingDialog = ProgressDialog.show(context, null, "꽃보다 로딩중...", true);
            // The dialog can be cancelled by the user; that does not clear loading, so the watcher
            // keeps polling until the caller passes false.
            loadingDialog.setCancelable(true);

            loading = true;
            // Each show starts its own watcher, which polls every 50 ms and, once loading is
            // false, dismisses whatever dialog loadingDialog holds at that moment.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        do {
                            Thread.sleep(50);
                        } while (loading);

                        AppConfig.getInstance().dismissDialogSafely(activity, loadingDialog);
                    }
                    catch(Exception e) {}
                }
            });
            thread.start();
        }
        else {
            loading = false;
        }
    }
}
