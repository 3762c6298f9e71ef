/*
 * Shows the member's waiting screen. On create it opens a wait dialog, refreshes the current Parse
 * user in the background, picks a status image from member_status and pf_gender, and writes the
 * user's status onto the matching profile record, whose class is chosen by pf_gender. For statuses
 * 0, 2 and 6, updateStatusImage calls syncLoungeStatus, which copies a pending lounge result onto
 * the user and then, 2300 ms later, runs syncMemberStatus on a new thread to push the status back
 * to the profile record. Two progress dialogs are shared state: loadingDialog covers lounge
 * lookups, and waitDialog is closed by a polling thread once waiting is cleared.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class View_StopActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this in onCreate and used as the owner when dialogs are dismissed from callbacks and
     * from the polling thread.
     */
    private Activity hostActivity;
    /**
     * Created on the UI thread by setLoadingVisible(true); each show replaces the reference, so
     * only the latest dialog is dismissed by setLoadingVisible(false).
     */
    private ProgressDialog loadingDialog;
    private ProgressDialog waitDialog;
    Button stopTabButton;
    Button settingTabButton;
    ImageView statusImage;
    ImageButton simulationButton;
    ImageButton wellPictureButton;
    /**
     * Volatile because the polling thread started by setWaitVisible reads it while other threads
     * clear it; without it the loop might never see the change and the dialog would stay up.
     */
    private volatile boolean waiting = false;

    // Copies a pending lounge result onto the user and marks the lounge entry as consumed.
    public void syncLoungeStatus() {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        String lounge_counter_id = currentUser.getString("lounge_counter_id");
        // A missing or empty id skips the lookup, but the delayed syncMemberStatus below still
        // runs.
        if (lounge_counter_id != null && lounge_counter_id.length() > 0) {
            setLoadingVisible(true);
            // The class queried depends on pf_gender: 1 uses AppConfig's dateKey, any other
            // value uses its nickname.
            ParseQuery<ParseObject> query = ParseQuery.getQuery((currentUser.getInt("pf_gender") == 1) ? AppConfig.getInstance().dateKey : AppConfig.getInstance().nickname);

            query.getInBackground(lounge_counter_id, new GetCallback<ParseObject>() {
                public void done(ParseObject item, ParseException e) {
                    if ((e == null) && (item != null)) {
                        int help = item.getInt("pf_help");
                        int state = item.getInt("join_member");
                        // States 1, 5, 8 and 9 copy pf_help and the state; 3 and 4 also set
                        // help_ment. Any other state, such as 0 or 2, hides the loading dialog and
                        // returns without saving, which leaves the lounge entry as it was.
                        if (state == 1 || state == 5 || state == 8 || state == 9) {
                            currentUser.put("pf_help", help);
                            currentUser.put("member_status", state);
                        } else if (state == 3) {
                            currentUser.put("pf_help", help);
                            currentUser.put("member_status", state);
                            currentUser.put("help_ment", "사진");
                        } else if (state == 4) {
                            currentUser.put("pf_help", help);
                            currentUser.put("member_status", state);
                            currentUser.put("help_ment", "프로필");
                        } else {
                            setLoadingVisible(false);
                            return;
                        }
                        currentUser.saveInBackground();
                        // Setting join_member to -1 makes the next lookup of this entry fall into
                        // the else branch above, so a result is applied to the user only once.
                        item.put("join_member", -1);
                        item.put("member_status", state);
                        item.saveInBackground();
                        showStatusPopup();
                    }
                    // Reached on a query error or null item as well as after a handled state.
                    setLoadingVisible(false);
                }
            });
        }
        // Runs whether or not a lookup started. The work is moved to a new thread because
        // syncMemberStatus calls the blocking fetch(), which must not run on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        syncMemberStatus();
                    }
                }).start();
            }
        }, 2300);
    }

    public void showNotice() {
        // The notice appears only for text longer than one character, so a single-character value
        // is treated like no notice.
        if (AppConfig.getInstance().sourceKey != null && AppConfig.getInstance().sourceKey.length() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Not cancelable, so only the confirm button closes it.
            builder.setCancelable(false);
            builder.setTitle("공지사항");
            builder.setMessage(AppConfig.getInstance().sourceKey);
            AppConfig.getInstance().showDialogSafely(this, builder);
        }
    }

    /**
     * Blocking: fetch() waits on the network. If it fails the stack trace is printed and the
     * cached user values are used instead.
     */
    public void syncMemberStatus() {
        try {
            ParseUser.getCurrentUser().fetch();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        final ParseUser currentUser = ParseUser.getCurrentUser();
        int status = currentUser.getInt("member_status");
        // Only statuses 0 and 2 are pushed; the profile record is found by username in the class
        // chosen by pf_gender.
        if (status == 0 || status == 2) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery((currentUser.getInt("pf_gender") == 1) ? AppConfig.getInstance().dateKey : AppConfig.getInstance().nickname);
            query.whereEqualTo("username", currentUser.getUsername());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> list, ParseException e) {
                    // A query error or no match ends here; with several matches only the first is
                    // updated.
                    if ((e != null) || (list.size() <= 0)) {
                        return;
                    }
                    ParseObject item = list.get(0);
                    if (item != null) {
                        int s1 = item.getInt("member_status");
                        int s2 = currentUser.getInt("member_status");
                        // Both member_status and join_member are set to the user's status, e.g. a
                        // user at 2 and a record at 0 and -1 leaves both fields at 2. The save is
                        // issued even when nothing changed.
                        if (s1 != s2) {
                            item.put("member_status", s2);
                        }
                        int j1 = item.getInt("join_member");
                        if (j1 != s2) {
                            item.put("join_member", s2);
                        }
                        item.saveInBackground();
                    }
                }
            });
        }
    }

    /**
     * Returns true only for pf_gender 2 when change3_time lies after the reference date minus
     * three days. Example: reference on the 10th gives a limit of the 7th; a change on the 8th
     * locks, one on the 6th does not. A missing change3_time or any other gender gives false.
     */
    public boolean isChangeLocked() {
        ParseObject currentUser = ParseUser.getCurrentUser();
        int gender = currentUser.getInt("pf_gender");
        if (gender == 2) {
            Date lastUpdateTime = AppConfig.getInstance().getLatestUpdate();
            Date lastChangeTime = currentUser.getDate("change3_time");
            if (lastChangeTime != null) {
                Calendar limitTime = Calendar.getInstance();
                limitTime.setTime(lastUpdateTime);
                // locked while the last change lies within three days before the reference date
                limitTime.add(Calendar.DAY_OF_MONTH, -3);
                Calendar lastChangeDate = Calendar.getInstance();
                lastChangeDate.setTime(lastChangeTime);
                // after() is strict, so a change exactly at the limit does not lock.
                if (lastChangeDate.after(limitTime))
                    return true;
            }
        }
        return false;
    }

    /**
     * The simulation button is hidden first and shown again only for status 0. Statuses 0, 2 and 6
     * also start the lounge sync, 10 hides the picture button (not restored here), and any
     * unlisted status, such as 1 or 9, opens the status popup instead of changing the image.
     */
    public void updateStatusImage() {
        int status = ParseUser.getCurrentUser().getInt("member_status");
        int gender = ParseUser.getCurrentUser().getInt("pf_gender");
        simulationButton.setVisibility(View.INVISIBLE);
        if (status == 0) {
            simulationButton.setVisibility(View.VISIBLE);
            statusImage.setImageResource((gender == 1) ?
                    R.drawable.stop_view_background_wait00_r01_u08 :
                    R.drawable.stop_view_background_wait00_r02_u08);
            syncLoungeStatus();
        } else if (status == 2) {
            statusImage.setImageResource((gender == 1) ?
                    R.drawable.stop_view_background_wait02_r01_u08 :
                    R.drawable.stop_view_background_wait02_r02_u08);
            syncLoungeStatus();
        } else if (status == 3) {
            statusImage.setImageResource(R.drawable.stop_view_background_wait03_u08);
        } else if (status == 4) {
            statusImage.setImageResource(R.drawable.stop_view_background_wait04_u08);
        } else if (status == 5) {
            statusImage.setImageResource(R.drawable.stop_view_background_wait05_u08);
        } else if (status == 6) {
            statusImage.setImageResource(R.drawable.stop_view_background_wait06_u08);
            syncLoungeStatus();
        } else if (status == 10) {
            wellPictureButton.setVisibility(View.INVISIBLE);
            statusImage.setImageResource(R.drawable.stop_view_background_wait10_u08);
        } else if (status == 101) {
            statusImage.setImageResource(R.drawable.stop_view_background_wait101_u08);
        } else
            showStatusPopup();
    }

    /**
     * A new controller is made on each call; it gets this activity and logs in with the saved
     * password.
     */
    public void showStatusPopup() {
        LoungeSessionController lounge = new LoungeSessionController();
        lounge.attach(this, this);
        lounge.loginWithSavedPassword();
    }

    /**
     * The show is posted to the UI thread because callers include Parse callbacks and worker code;
     * nothing is shown while the activity is finishing.
     */
    public void setLoadingVisible(boolean isVisible) {
        if (isVisible) {
            if (!isFinishing()) {
                final Activity activity = this;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        loadingDialog = ProgressDialog.show(activity, null, null);
                        if (loadingDialog != null) {
                            loadingDialog.setContentView(new ProgressBar(activity));
                        }
                    }
                });
            }
        } else {
            if (loadingDialog != null) {
                AppConfig.dismissDialogSafely(hostActivity, loadingDialog);
            }
        }
    }

    /**
     * true must be called on the UI thread because it creates the dialog directly. false only
     * clears the flag, and the polling thread dismisses the dialog within about 50 ms. A second
     * true starts another thread and replaces waitDialog.
     */
    public void setWaitVisible(boolean isVisible) {
        if (isVisible) {
            waitDialog = ProgressDialog.show(this, null, "꽃보다 로딩중...", true);
            waitDialog.setCancelable(true);
            waiting = true;

            new Thread(new Runnable() {
                public void run() {
                    try {
                        do {
                            Thread.sleep(50);
                        } while (waiting);
                        // Any exception, such as an interrupt during sleep, ends the thread
                        // quietly.
                        AppConfig.dismissDialogSafely(hostActivity, waitDialog);
                    } catch (Exception e) {
                    }
                }
            }).start();
        } else
            waiting = false;
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Ends the whole process rather than just this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("어플종료");
        builder.setMessage("꽃보다소개팅을 종료 하시겠습니까?");
        AppConfig.getInstance().showDialogSafely(this, builder);
    }

    /**
     * Both tabs start an activity with no transition and finish this one; tapping the current tab
     * restarts this screen, which reloads the status.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.tabbar_btn_stop_01) {
            stopTabButton.setSelected(true);
            settingTabButton.setSelected(false);
            Intent intent = new Intent(this, View_StopActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            this.finish();
        } else if (v.getId() == R.id.tabbar_btn_stop_02) {
            stopTabButton.setSelected(false);
            settingTabButton.setSelected(true);
            Intent intent = new Intent(this, View_Stop_SettingActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_stop);
        int color = Color.rgb(255, 170, 170);
        AppConfig.applyStatusBarColor(this, color);
        // Needed before any dialog dismissal, since those go through hostActivity.
        hostActivity = this;

        stopTabButton = (Button) findViewById(R.id.tabbar_btn_stop_01);
        stopTabButton.setOnClickListener(this);
        settingTabButton = (Button) findViewById(R.id.tabbar_btn_stop_02);
        settingTabButton.setOnClickListener(this);
        stopTabButton.setSelected(true);
        settingTabButton.setSelected(false);

        statusImage = (ImageView) findViewById(R.id.ctrl_img_stop_view);
        simulationButton = (ImageButton) findViewById(R.id.ctrl_btn_simulation);
        simulationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(View_StopActivity.this, View_LoungeActivity.class);
                // Clearing the task makes the lounge screen the only activity left in it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        wellPictureButton = (ImageButton) findViewById(R.id.ctrl_btn_well_picture);
        wellPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A failure to open the link, e.g. with no browser installed, is ignored.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/guide"));
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        });
        // The wait dialog is shown first; a cached status of 1 hides it at once and skips the
        // refresh, so the image is not updated for that status.
        setWaitVisible(true);
        if (ParseUser.getCurrentUser().getInt("member_status") == 1) {
            setWaitVisible(false);
            return;
        }
        // On success the status image is refreshed and then the profile record is written; the
        // wait dialog is hidden on both success and failure.
        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    updateStatusImage();
                    final ParseUser currentUser = ParseUser.getCurrentUser();
                    ParseQuery<ParseObject> query = ParseQuery.getQuery((currentUser.getInt("pf_gender") == 1) ? AppConfig.getInstance().dateKey : AppConfig.getInstance().nickname);
                    query.whereEqualTo("username", currentUser.getUsername());
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> list, ParseException e) {
                            // Exactly one matching record is required; zero or several leave the
                            // profile unwritten.
                            if ((e != null) || (list.size() != 1)) {
                                return;
                            }
                            int status = ParseUser.getCurrentUser().getInt("member_status");
                            ParseObject profile = list.get(0);
                            // A status of 10 while changes are locked is stored on the profile as
                            // 3; the user keeps 10.
                            if (status == 10 && isChangeLocked())
                                status = 3;

                            profile.put("member_status", status);
                            profile.saveInBackground();
                        }
                    });
                }
                setWaitVisible(false);
            }
        });

        // attendancePending is cleared first, so the message shows once per grant. A message of one
        // character or less skips straight to the notice; otherwise the notice follows the button
        // press.
        if (AppConfig.getInstance().attendancePending) {
            AppConfig.getInstance().attendancePending = false;
            String title = AppConfig.getInstance().getAttendanceTitle();
            String msg = AppConfig.getInstance().getAttendanceMessage();
            if (title != null && msg != null && msg.length() > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showNotice();
                    }
                });
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setMessage(msg);
                AppConfig.getInstance().showDialogSafely(this, builder);
            } else
                showNotice();
        }

    }

}
