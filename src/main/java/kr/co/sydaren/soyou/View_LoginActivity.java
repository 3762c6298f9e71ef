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
import android.widget.EditText;

/**
 * Login tab of the wait, tutorial and login tab bar. Logs in with an email and a password through
 * LoungeSessionController, which routes on to the next screen itself, or opens sign-up.
 */
public class View_LoginActivity extends Activity implements View.OnClickListener {

	Activity activity;
	Button waitTab, tutorialTab, loginTab;
	Button loginButton, joinButton;
	EditText emailEdit, passEdit;
	LoungeSessionController loginHelper;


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
		setContentView(R.layout.activity_view_login);
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

		activity = this;
		loginHelper = new LoungeSessionController();

		waitTab = (Button) findViewById(R.id.tabbar_btn_login_01);
		waitTab.setOnClickListener(this);
		tutorialTab = (Button) findViewById(R.id.tabbar_btn_login_02);
		tutorialTab.setOnClickListener(this);
		loginTab = (Button) findViewById(R.id.tabbar_btn_login_03);
		loginTab.setOnClickListener(this);

		// Marks the login tab as current when the screen opens.
		waitTab.setSelected(false);
		tutorialTab.setSelected(false);
		loginTab.setSelected(true);

		emailEdit = (EditText) findViewById(R.id.ctrl_edit_ID);
		passEdit = (EditText) findViewById(R.id.ctrl_edit_Pass);

		loginButton = (Button) findViewById(R.id.ctrl_btn_login);
		loginButton.setOnClickListener(this);
		joinButton = (Button) findViewById(R.id.ctrl_btn_join);
		joinButton.setOnClickListener(this);
	}


	public void login() {
		String email = emailEdit.getText().toString().trim();
		String password = passEdit.getText().toString();

		if (email.length() == 0 || password.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setTitle("알림");
			builder.setMessage("이메일과 비밀번호를 입력해주세요.");
			AppConfig.getInstance().showDialogSafely(activity, builder);
			return;
		}

		// LoungeSessionController shows its own progress and error dialogs, saves the id and
		// password on success and opens the next screen.
		loginHelper.attach(this, this);
		loginHelper.login(email, password);
	}


	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.ctrl_btn_login) {
			login();
			return;
		} else if (view.getId() == R.id.ctrl_btn_join) {
			// Sign-up starts with phone verification. This screen stays below it, so stopping
			// sign-up comes back here.
			startActivity(new Intent(this, View_MemberJoin3Activity.class));
			return;
		}

		Intent intent;
		// Tapping the login tab itself reaches the return below and does nothing.
		if (view.getId() == R.id.tabbar_btn_login_01) {

			waitTab.setSelected(true);
			tutorialTab.setSelected(false);
			loginTab.setSelected(false);
			intent = new Intent(this, View_WaitActivity.class);

		} else if (view.getId() == R.id.tabbar_btn_login_02) {

			waitTab.setSelected(false);
			tutorialTab.setSelected(true);
			loginTab.setSelected(false);
			intent = new Intent(this, View_TutorialActivity.class);

		} else {
			return;
		}

		// The target replaces this screen with no animation, so switching tabs never builds a back
		// stack.
		startActivity(intent); overridePendingTransition(0,0); finish();
	}
}
