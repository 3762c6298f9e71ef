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

/**
 * Wait tab of the wait, tutorial and login tab bar: the static guide page, shown before login
 * (View_Setting_WaitActivity shows it from the settings).
 */
public class View_WaitActivity extends Activity implements View.OnClickListener {


	Button waitTab, tutorialTab, loginTab;


	@Override
	public void onBackPressed() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 확인 버튼 클릭시 설정
				dialog.dismiss();

				// Kills the process, so the app ends instead of going back to an earlier screen.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		ad.setNegativeButton("취소", new DialogInterface.OnClickListener() {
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_wait);
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));


		waitTab = (Button) findViewById(R.id.tabbar_btn_login_01);
		waitTab.setOnClickListener(this);
		tutorialTab = (Button) findViewById(R.id.tabbar_btn_login_02);
		tutorialTab.setOnClickListener(this);
		loginTab = (Button) findViewById(R.id.tabbar_btn_login_03);
		loginTab.setOnClickListener(this);

		// Marks the wait tab as current when the screen opens.
		waitTab.setSelected(true);
		tutorialTab.setSelected(false);
		loginTab.setSelected(false);
	}

	@Override
	public void onClick(View view) {

		Intent intent;
		// Tapping the wait tab itself reaches the return below and does nothing.
		if (view.getId() == R.id.tabbar_btn_login_02) {

			waitTab.setSelected(false);
			tutorialTab.setSelected(true);
			loginTab.setSelected(false);
			intent = new Intent(this, View_TutorialActivity.class);

		} else if (view.getId() == R.id.tabbar_btn_login_03) {

			waitTab.setSelected(false);
			tutorialTab.setSelected(false);
			loginTab.setSelected(true);
			intent = new Intent(this, View_LoginActivity.class);

		} else {
			return;
		}

		// The target replaces this screen with no animation, so switching tabs never builds a back
		// stack.
		startActivity(intent); overridePendingTransition(0,0); finish();
	}
}
