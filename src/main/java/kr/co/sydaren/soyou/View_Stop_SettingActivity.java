/*
 * Settings tab screen: it hides the three store layouts, shows the user's store_heart count and
 * the app version, and wires buttons to the profile, tutorial, store and login-info screens plus a
 * push toggle. Push state lives in the SettingInfo_Preferences file under SETTING_PUSH_OFF, where
 * YES means off and any other value, including a missing key, means on; the label is set on create
 * and flipped on each tap. The stop tab returns to View_StopActivity, and back asks before ending
 * the process.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class View_Stop_SettingActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this in onCreate and passed as the owner of every dialog shown here.
     */
    public Activity hostActivity;
    TextView versionText;
    Button profileButton;
    Button storeButton;
    Button loginInfoButton;
    Button pushButton;
    Button tutorialButton;
    Button stopTabButton;
    Button settingTabButton;
    TextView heartText;
    LinearLayout storeLayout;
    LinearLayout freeStoreLayout;
    LinearLayout storePaylistLayout;

    /**
     * The only button closes the dialog and finishes this screen; it cannot be cancelled, so the
     * user leaves the screen each time the store is refused.
     */
    void showUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setCancelable(false);
        builder.setMessage("이 버전은 상점 이용이 불가능합니다.\n\n기타 문의 사항이나 하트 문의는 support@mail.example으로 메일을 보내주세요.");
        AppConfig.getInstance().showDialogSafely(hostActivity, builder);
    }

    /**
     * Parse getInt returns 0 for a missing store_heart, so the label shows 0; with no current user
     * the label keeps its layout text.
     */
    public void updateHeartCount() {
        ParseObject currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            String count = Integer.toString(currentUser.getInt("store_heart"));
            if (count != null) {
                heartText.setText(count);
            }
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("어플종료");
        builder.setMessage("꽃보다소개팅을 종료 하시겠습니까?");
        AppConfig.getInstance().showDialogSafely(hostActivity, builder);
    }

    /**
     * Only the stop tab is handled; the settings tab is this screen, so tapping it does nothing.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.tabbar_btn_stop_01) {
            stopTabButton.setSelected(true);
            settingTabButton.setSelected(false);
            Intent intent = new Intent(this, View_StopActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_stop_setting_main);
        int color = Color.rgb(255, 170, 170);
        AppConfig.applyStatusBarColor(this, color);
        hostActivity = this;

        stopTabButton = (Button) findViewById(R.id.tabbar_btn_stop_01);
        stopTabButton.setOnClickListener(this);
        settingTabButton = (Button) findViewById(R.id.tabbar_btn_stop_02);
        settingTabButton.setOnClickListener(this);
        stopTabButton.setSelected(false);
        settingTabButton.setSelected(true);

        storeLayout = (LinearLayout) findViewById(R.id.layout_store);
        // GONE, not INVISIBLE, so the hidden store sections take no space in the layout.
        storeLayout.setVisibility(View.GONE);
        freeStoreLayout = (LinearLayout) findViewById(R.id.layout_free_store);
        freeStoreLayout.setVisibility(View.GONE);

        storePaylistLayout = (LinearLayout) findViewById(R.id.layout_store_paylist);
        storePaylistLayout.setVisibility(View.GONE);

        heartText = (TextView) findViewById(R.id.ctrl_lb_heart);
        updateHeartCount();

        versionText = (TextView) findViewById(R.id.ctrl_lb_version);

        // If the package lookup fails, the version label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            versionText.setText(String.format("버전정보 : %s", versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        profileButton = (Button) findViewById(R.id.ctrl_btn_my_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(View_Stop_SettingActivity.this, View_Setting_UserProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        tutorialButton = (Button) findViewById(R.id.ctrl_btn_tutorial);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(View_Stop_SettingActivity.this, View_Setting_WaitActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        storeButton = (Button) findViewById(R.id.ctrl_btn_store);
        storeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked on every tap, so a change in AppConfig applies without reopening this
                // screen.
                if (AppConfig.getInstance().isStoreDisabled()) {
                    showUnavailableDialog();
                    return;
                }
                ParseUser currentUser = ParseUser.getCurrentUser();
                // Both branches open View_StoreManActivity, so pf_gender does not change the
                // target.
                Intent intent = (currentUser.getInt("pf_gender") == 1) ?
                        new Intent(View_Stop_SettingActivity.this, View_StoreManActivity.class) :
                        new Intent(View_Stop_SettingActivity.this, View_StoreManActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        loginInfoButton = (Button) findViewById(R.id.ctrl_btn_login_info);
        loginInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(hostActivity, View_Setting_LoginInfoActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        pushButton = (Button) findViewById(R.id.ctrl_btn_push);
        try {
            // The empty default makes a missing key read as push on.
            SharedPreferences pref = getSharedPreferences("SettingInfo_Preferences", Context.MODE_PRIVATE);
            String account = pref.getString("SETTING_PUSH_OFF", "");
            if (account == null || !account.equals("YES"))
                pushButton.setText("푸쉬 알람   (현재 켜짐)");
            else
                pushButton.setText("푸쉬 알람   (현재 꺼짐)");

        } catch (Exception e) {
            e.printStackTrace();
        }

        pushButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the current value and writes the opposite: not YES becomes YES (off), YES
                // becomes NO (on). The label and a confirmation dialog follow each write.
                final SharedPreferences pref = getSharedPreferences("SettingInfo_Preferences", Context.MODE_PRIVATE);
                String account = pref.getString("SETTING_PUSH_OFF", "");
                if (account == null || !account.equals("YES")) {
                    SharedPreferences.Editor editor = getSharedPreferences("SettingInfo_Preferences", Context.MODE_PRIVATE).edit();
                    editor.putString("SETTING_PUSH_OFF", "YES");
                    // commit() writes synchronously, so the next tap or the next onCreate reads
                    // the new value.
                    editor.commit();
                    pushButton.setText("푸쉬 알람   (현재 꺼짐)");
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setMessage("푸쉬 알람을 중지하였습니다.");
                    AppConfig.getInstance().showDialogSafely(hostActivity, builder);
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("SettingInfo_Preferences", Context.MODE_PRIVATE).edit();
                    editor.putString("SETTING_PUSH_OFF", "NO");
                    editor.commit();
                    pushButton.setText("푸쉬 알람   (현재 켜짐)");
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setMessage("푸쉬 알람을 설정하였습니다.");
                    AppConfig.getInstance().showDialogSafely(hostActivity, builder);
                }
            }
        });
    }

}
