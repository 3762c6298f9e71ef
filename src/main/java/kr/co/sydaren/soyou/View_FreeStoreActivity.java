/*
 * Shows the free store layout with the shared status bar color and reads the current Parse user;
 * onCreate does no other setup.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import com.parse.ParseUser;

public class View_FreeStoreActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_free_store);

		// 공통 처리
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(0xff, 0xaa, 0xaa));
		
		ParseUser user = ParseUser.getCurrentUser();
	}	// onCreate
}
