/*
 * Shows terms text from the intent extras and offers a button that opens View_Clause2Activity with
 * AppConfig.privacyClauseText. If that text is already loaded, the button opens the screen at
 * once; otherwise one background thread waits for the text and then opens the screen, and
 * onDestroy interrupts that thread. When the title equals the terms-of-use heading, the title is
 * shown and the button is hidden; any other title leaves the heading blank.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class View_ClauseActivity extends Activity {
	ImageButton backButton;
	TextView titleView;
	TextView contentsView;
	ImageButton joinClause2Button;
	/**
	 * Holds the single waiting thread, kept so that repeated taps can check it and onDestroy can
	 * interrupt it.
	 */
	Thread clauseWaitThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_clause);

		// 공통처리
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(0xff, 0xaa, 0xaa));	// 공통처리
		
		backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {public void onClick(View view) { onBackPressed(); } });
		
		joinClause2Button = (ImageButton)findViewById(R.id.ctrl_btn_join_clause2_pre);
		joinClause2Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AppConfig.getInstance().privacyClauseText != null) {
					Intent intent = new Intent(View_ClauseActivity.this, View_Clause2Activity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", "이전 개인정보 처리방침");
					bundle.putString("contents", AppConfig.getInstance().privacyClauseText);
					intent.putExtras(bundle);
					View_ClauseActivity.this.startActivity(intent);
				} else {
					// A tap made while a wait is still running returns here, so each wait opens at
					// most one screen.
					if (clauseWaitThread != null && clauseWaitThread.isAlive()) return;
					// Checks every 30 ms until privacyClauseText is set, then opens the screen
					// once. There is no time limit; the wait ends when this screen is destroyed.
					clauseWaitThread = new Thread(new Runnable() {	// 내용이 준비될 때까지 기다린 뒤 화면을 연다.
						public void run() {
							try {
								while (true) {
									Thread.sleep(30);
									
									if (AppConfig.getInstance().privacyClauseText == null) continue;
									
									// 끝난 경우
									Intent intent = new Intent(View_ClauseActivity.this, View_Clause2Activity.class);
									Bundle bundle = new Bundle();
									bundle.putString("title", "이전 개인정보 처리방침");
									bundle.putString("contents", AppConfig.getInstance().privacyClauseText);
									intent.putExtras(bundle);
									View_ClauseActivity.this.startActivity(intent);
									break;
								}
							} catch(Exception e) {}
						}
					});
					clauseWaitThread.start();
				}
			}
		});
		
	    Bundle extras = getIntent().getExtras();
	    String title = extras.getString("title");
	    String contents = extras.getString("contents");
	    
		titleView = (TextView)findViewById(R.id.ctrl_text_title);
		contentsView = (TextView)findViewById(R.id.ctrl_text_contents);

		// title must be non-null here, because equals is called on it.
		if (title.equals("이용약관")) {
			titleView.setText(title);
			joinClause2Button.setVisibility(View.GONE);

		} else {
			titleView.setText("");
		}
		
		contentsView.setText(contents);
	}	// onCreate

	@Override
	protected void onDestroy() {
		// interrupt makes the sleeping thread throw InterruptedException, which the empty catch
		// absorbs, ending the wait.
		if (clauseWaitThread != null) clauseWaitThread.interrupt();
		super.onDestroy();
	}
}
