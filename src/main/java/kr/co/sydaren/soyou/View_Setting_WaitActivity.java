/*
 * Shows a static tutorial layout with the same status bar color as the settings screen, plus a
 * back button that acts like the system back key.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class View_Setting_WaitActivity extends Activity implements View.OnClickListener {
	ImageButton backButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_setting_wait);
        
        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));
        
        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Delegating to onBackPressed finishes this screen and returns to the one that
				// opened it.
				onBackPressed();
			}
		});
    }

	@Override
	public void onClick(View v) {
		
	}
}
