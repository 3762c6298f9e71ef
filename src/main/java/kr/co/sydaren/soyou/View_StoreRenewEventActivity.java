/*
 * Shows a renewal-event image with two tabs, a go button and a close button. Tapping a tab opens
 * the renewal-event or stop-setting screen and finishes this one. The go and close buttons read
 * member_status: 1 leads to the lounge, with AppConfig.hasSent set to true for go and false for
 * close, and any other value leads to the stop screen. Both buttons start their target as the root
 * of a new, cleared task. Back asks whether to quit the app and kills the process on confirm.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.parse.ParseUser;

public class View_StoreRenewEventActivity extends Activity implements View.OnClickListener {


    Button renewTab, stopSettingTab;
    ImageButton goButton, closeButton;

    @Override
    public void onBackPressed() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 확인 버튼 클릭시 설정
                dialog.dismiss();

                // Ends the whole process, not just this activity, so every open screen closes at
                // once.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        ad.setNegativeButton("취소",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 취소 버튼 클릭시 설정
                dialog.dismiss();
            }
        });

        ad.setTitle("어플종료");
        ad.setMessage("꽃보다소개팅을 종료 하시겠습니까?");

        AppConfig.getInstance().showDialogSafely(this, ad);

    }

    @Override
    public void onClick(View view) {

        Intent intent;
        if(view.getId() == R.id.tabbar_btn_stop_01 ) {

            renewTab.setSelected(true);
            stopSettingTab.setSelected(false);
            // Tapping the renewal tab relaunches this same screen without animation and finishes
            // the current one.
            intent = new Intent(this, View_StoreRenewEventActivity.class);


        } else if (view.getId() == R.id.tabbar_btn_stop_02 ) {

            renewTab.setSelected(false);
            stopSettingTab.setSelected(true);
            intent = new Intent(this, View_Stop_SettingActivity.class);


        } else {
            // Clicks from any other view are ignored.
            return;
        }

        startActivity(intent); overridePendingTransition(0,0); finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_store_renew_event);
        AppConfig.getInstance().applyStatusBarColor(this ,Color.rgb(255, 170, 170));


        renewTab = (Button) findViewById(R.id.tabbar_btn_stop_01);
        renewTab.setOnClickListener(this);
        stopSettingTab = (Button) findViewById(R.id.tabbar_btn_stop_02);
        stopSettingTab.setOnClickListener(this);

        ImageView ctrl_store_event      = (ImageView) findViewById( R.id.ctrl_img_store_renew_event_view);


        goButton = (ImageButton) findViewById( R.id.ctrl_btn_event_go);
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent;

                ParseUser currentUser = ParseUser.getCurrentUser();
                int isMember          = currentUser.getInt("member_status");

                if(isMember == 1)
                {
                    // The go and close buttons differ only in the value set here.
                    AppConfig.getInstance().hasSent = true;
                    intent = new Intent(View_StoreRenewEventActivity.this, View_LoungeActivity.class);
                } else {
                    intent = new Intent(View_StoreRenewEventActivity.this, View_StopActivity.class);
                }

                // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                // pressing back from the lounge or stop screen does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity( intent );
            }
        });


        closeButton = (ImageButton) findViewById( R.id.ctrl_btn_event_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent;

                ParseUser currentUser = ParseUser.getCurrentUser();
                int isMember          = currentUser.getInt("member_status");

                if(isMember == 1)
                {
                    AppConfig.getInstance().hasSent = false;
                    intent = new Intent(View_StoreRenewEventActivity.this, View_LoungeActivity.class);
                } else {
                    intent = new Intent(View_StoreRenewEventActivity.this, View_StopActivity.class);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity( intent );

            }
        });


    }

}
