/*
 * Activity that closes itself as soon as it is created, with no title bar.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class FinActivity  extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		finish();

	}

}
