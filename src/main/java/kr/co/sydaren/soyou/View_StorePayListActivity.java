/*
 * Shows the current user's heart-use history. It lists rows from the store table whose
 * user_nickname equals the user's username, newest first and at most 100. Each row is wrapped in a
 * map under "object" and added to the items list that the HeartHistoryAdapter also holds. onCreate
 * builds the screen and starts the first load, and the refresh button reloads. Each load shows a
 * progress dialog that stays up until the query callback clears the loading flag.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class View_StorePayListActivity extends Activity implements View.OnClickListener {


	ImageButton backButton, refreshButton;

	/**
	 * Set to the row count of the last non-empty result.
	 */
	int itemCount;
	TextView titleText;
	private ListView listView;

	private ProgressDialog progressDialog;
	private Activity activity;
	/**
	 * A background thread started by showLoading polls this flag, so it is volatile to make the
	 * callback's write visible to that thread.
	 */
	private volatile boolean loading = false;
	/**
	 * Counts loads; each query callback compares the value it captured with this one, so only the
	 * latest load adds rows.
	 */
	private int loadGeneration = 0;

	public ArrayList<HashMap<String, Object>> items;
	private HeartHistoryAdapter adapter;

	public void loadPayList()
	{
		// The list is cleared at once, before the query returns, so while the load runs the
		// adapter holds the emptied list.
		items.clear();
		// Example: two quick refreshes capture 1 and 2; when the first callback arrives
		// loadGeneration is already 2, so that callback returns without adding rows.
		final int generation = ++loadGeneration;
		showLoading(true);

		ParseUser currentUser = ParseUser.getCurrentUser();
		String userName       = currentUser.getUsername();

		ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().storeTable);
		query.selectKeys(Arrays.asList("user_nickname", "product_name", "product_desc", "heart_use", "createdAt"));
		query.whereEqualTo("user_nickname", userName);
		query.orderByDescending("createdAt");
		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> scoreList, ParseException e) {
				if (generation != loadGeneration) {
					return;
				}
				if (e == null) {

					if(scoreList.size() > 0)
					{
						itemCount = scoreList.size();
						for (ParseObject subObject : scoreList) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("object", subObject);
							items.add(map);
						}
					}
					// The adapter is notified on the UI thread even when the result is empty, so
					// the cleared list then shows as empty.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});

				} else {
					Toast.makeText(View_StorePayListActivity.this, "친구목록 로딩 실패.(err_02)", Toast.LENGTH_SHORT).show();
				}

				showLoading(false);
			}
		});

	}


	public void exitScreen() {
		super.onBackPressed();
	}

	/**
	 * With true, this shows a cancelable dialog and starts a thread that checks the flag every 50
	 * ms. With false, it only clears the flag, and that thread then dismisses the dialog through
	 * AppConfig.
	 */
	public void showLoading(boolean flag) {
		if (flag) {
			progressDialog = ProgressDialog.show(this, null, "꽃보다 로딩중...", true);
			progressDialog.setCancelable(true);
			loading = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						do {
							Thread.sleep(50);
						} while (loading == true);

						AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);

					} catch (Exception e) {

					}
				}
			}).start();

		} else {
			loading = false;
		}
	}

	@Override
	public void onBackPressed() {
		exitScreen();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ctrl_btn_refresh) {
			loadPayList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppConfig.getInstance().activityStack.add(this);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_store_paylist);

		AppConfig.getInstance().applyStatusBarColor(this ,Color.rgb(255, 170, 170));
		activity = this;

		items = new ArrayList<HashMap<String, Object>>();

		refreshButton = (ImageButton)findViewById(R.id.ctrl_btn_refresh);
		refreshButton.setOnClickListener(this);

		titleText = (TextView)findViewById(R.id.ctrl_lb_title);
		titleText.setText("하트 이용 내역");

		// The query runs in the background, and its rows go into items, the same list handed to
		// the adapter below.
		loadPayList();

		listView = (ListView) findViewById( R.id.listview_store_paylist_activity);

		adapter  = new HeartHistoryAdapter(this, R.layout.listview_cell_store_paylist, items);
		listView.setAdapter(adapter);

		backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}

	@Override
	protected void onDestroy() {
		AppConfig.getInstance().activityStack.remove(this);
		super.onDestroy();
	}
}
