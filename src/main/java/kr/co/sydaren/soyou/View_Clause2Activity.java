/*
 * Shows a title and body taken from the intent extras "title" and "contents", such as the earlier
 * privacy policy text that View_ClauseActivity passes in; the back button just calls
 * onBackPressed.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

public class View_Clause2Activity extends Activity {
	ImageButton backButton;
	TextView titleView;
	TextView contentsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_clause2);

		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(0xff, 0xaa, 0xaa));	// 공통처리
		
		backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {public void onClick(View view) { onBackPressed(); } });

	    Bundle extras = getIntent().getExtras();
	    // getExtras() is expected to be non-null because the screen is started with both keys; a
	    // missing key yields null, which TextView.setText shows as empty text.
	    String title = extras.getString("title");
	    String contents = extras.getString("contents");
	    
		titleView = (TextView)findViewById(R.id.ctrl_text_title);
		contentsView = (TextView)findViewById(R.id.ctrl_text_contents);
		
		titleView.setText(title);
		contentsView.setText(contents);
	}	// onCreate
}
