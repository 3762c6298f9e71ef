package kr.co.sydaren.soyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Subscription management screen, opened from View_StoreRenewActivity. Cancelling or changing the
 * monthly package happens on Google Play's subscription page.
 */
public class View_StoreRenewManageActivity extends Activity implements View.OnClickListener {

	Button backButton, manageButton;


	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.ctrl_btn_manage)
		{
			String subsUrl = SubscriptionManager.subscriptionSettingsUrl(this);
			try {
				// With no app to open the link, the tap does nothing.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(subsUrl));
				startActivity(intent);
			} catch (Exception e) {

			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_view_store_renew_manage_main);
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

		manageButton = (Button)findViewById(R.id.ctrl_btn_manage);
		manageButton.setOnClickListener(this);

		backButton = (Button)findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
}
