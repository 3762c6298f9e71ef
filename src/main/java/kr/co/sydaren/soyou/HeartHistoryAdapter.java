/*
 * Shows a list of heart-usage records, one row per map entry whose "object" key holds a
 * ParseObject log. getView inflates a row only when no recycled view is passed in, and keeps its
 * four TextViews in a holder stored as the view's tag so later binds skip the lookups. Each bind
 * formats the log's creation time in Seoul time and shows the product name, an optional target
 * line and a signed heart count.
 */
package kr.co.sydaren.soyou;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class HeartHistoryAdapter extends ArrayAdapter<HashMap<String, Object>> {
	private Context context;
	private int layoutRes;
	private ArrayList<HashMap<String, Object>> items;
	private LayoutInflater inflater;
	
	public HeartHistoryAdapter(Context context, int layoutResource, ArrayList<HashMap<String, Object>> objects) {
		super(context, layoutResource, objects);
		this.context = context;
		this.layoutRes = layoutResource;
		this.items = objects;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A null backing list counts as empty, so the list shows no rows instead of failing.
		return items != null ? items.size() : 0;
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		HashMap<String, Object> item = items.get(position);
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryViewHolder holder;
	
		if (convertView == null) {
			holder = new HistoryViewHolder();
			convertView = inflater.inflate(layoutRes, null);
			holder.createdDateText = (TextView)convertView.findViewById(R.id.ctrl_lb_createDate);
			holder.productNameText = (TextView)convertView.findViewById(R.id.ctrl_lb_product_name);
			holder.descriptionText = (TextView)convertView.findViewById(R.id.ctrl_lb_product_desc);
			holder.heartUseText = (TextView)convertView.findViewById(R.id.ctrl_lb_heart_use);
			// The holder is stored on the view so a recycled row can be rebound through getTag.
			convertView.setTag(holder);
		}
		else {
			holder = (HistoryViewHolder)convertView.getTag();
		}

		HashMap<String, Object> item = items.get(position);
		if( item != null ){
			ParseObject store_log = (ParseObject) item.get("object");
			
			// 시분 정보
			SimpleDateFormat sdf = new SimpleDateFormat("MM월 dd일\naa h시 m분");
			// The time zone is fixed, so the shown time is the same whatever the device's zone is.
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			String timeStr = sdf.format(store_log.getCreatedAt());
			
			holder.createdDateText.setText(timeStr);
			
			String product_name = store_log.getString("product_name");
			String product_desc = store_log.getString("product_desc");
			int nuse = store_log.getInt("heart_use");
			
			// Only descriptions of two or more characters get the target prefix; a one-character
			// description is shown as it stands.
			if( product_desc != null && product_desc.length() > 1 )
				product_desc = String.format("대상: %s", product_desc);
			
			String use_str = "";
			// A non-negative count is shown as a spend unless the product is the attendance heart;
			// e.g. 5 on an ordinary product gives "- 5 개", -3 gives "+ 3 개", and 1 on "출석하트" gives
			// "+ 1 개".
			if( nuse >= 0 && !product_name.equals("출석하트") )
				use_str = String.format("- %d 개", nuse );
			else
				use_str = String.format("+ %d 개", Math.abs(nuse));
			
			holder.productNameText.setText(product_name);
			holder.descriptionText.setText(product_desc);
			holder.heartUseText.setText(use_str);
		}

		return convertView;
	}
	
	
	class HistoryViewHolder {
		TextView createdDateText;
		TextView productNameText;
		TextView descriptionText;
		TextView heartUseText;
	}
}
