/*
 * Lists users by their real-time access, and charges the current user hearts to open one of their
 * profiles. Each item map carries a ParseUser under "user_id", an access Date under "real_date"
 * and a Bitmap under "target_Image". The per-profile cost in heartCost comes from the current
 * user's pf_gender (5 when it is 1, else 1) and drops to 0 in limit mode. Tapping a row's layout
 * or avatar calls showProfileDialog, which either opens the profile at once or asks, charges and
 * then calls openProfile. Profiles already paid for are remembered in shared preferences per
 * username, so they open without a second charge.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ProfileListAdapter2 extends ArrayAdapter<HashMap<String, Object>> {
	private Context context;
	private int layoutRes;
	private ArrayList<HashMap<String, Object>> items;
	private LayoutInflater inflater;
	/**
	 * Set by the caller; showProfileDialog needs it for shared preferences and for showing
	 * dialogs, so it must be assigned before any row is tapped.
	 */
	public Activity activity;
	/**
	 * Recomputed in the constructor and on every getView, so a change in gender or limit mode
	 * shows up the next time a row is bound.
	 */
	public int heartCost;
	
	public ProfileListAdapter2(Context context, int layoutResource, ArrayList<HashMap<String, Object>> objects) {
		super(context, layoutResource, objects);
		this.context = context;
		this.layoutRes = layoutResource;
		this.items = objects;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ParseUser user = ParseUser.getCurrentUser(); 
		if( user.getInt("pf_gender") == 1 ){
			heartCost = 5;
		}
		else
			heartCost = 1;
		
		// 제한모드일때 무조건 무료로 보여준다
		if( AppConfig.getInstance().isLimitMode() )
			heartCost = 0;
	}
	
	@Override
	public int getCount() {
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

	/**
	 * The target user is charged at most once per username on this device: a "YES" under
	 * "realtime_profile_<username>" skips the dialog and opens the profile directly.
	 */
	public void showProfileDialog( final int position )
	{
		// 제한모드일때 무조건 무료로 보여준다
		if( AppConfig.getInstance().isLimitMode() )
			heartCost = 0;
		
		HashMap<String, Object> item = items.get(position);
		final ParseUser user = (ParseUser) item.get("user_id");
		
		String profile_str = String.format("realtime_profile_%s", user.getUsername());
		SharedPreferences prefs = activity.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
		String show = prefs.getString(profile_str, "");
		boolean bShow = false;
		if( show != null && show.equals("YES"))
			bShow = true;
		
		// Unpaid profiles first get a confirm dialog that shows the username and the cost.
		if( !bShow )
		{
			AlertDialog.Builder alert_internet = new AlertDialog.Builder(context);
			alert_internet.setPositiveButton("프로필 보기", new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					// The balance is read from the locally held current user; with a cost of 0 the
					// check never blocks.
					ParseObject store_log = ParseUser.getCurrentUser();
					int nHeart = store_log.getInt("store_heart");
					if( nHeart < heartCost)
					{
						AlertDialog.Builder alert_internet = new AlertDialog.Builder(context);
						alert_internet.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					        
					});
						alert_internet.setTitle("확인");
						String strMsg = String.format("프로필 보기를 위한 하트가 부족합니다!\n\n( 하트 %d개 필요 )", heartCost);
						alert_internet.setMessage(strMsg);
						
						AppConfig.getInstance().showDialogSafely(activity, alert_internet);
						return;
					}
					
					
					// The balance is lowered and the total spent raised by the same amount, then
					// saved in the background, so the profile opens without waiting for the save.
					store_log.increment("store_heart", -heartCost);
					store_log.increment("store_heart_use", heartCost);
					store_log.saveInBackground();

					String strUserId = String.format("%s", user.getUsername());
					AppConfig.getInstance().logPurchaseDelayed("실시간프로필", strUserId, heartCost, 1);
					
					// The paid flag is written only after the charge, so a user who cancels or
					// lacks hearts is asked again next time.
					SharedPreferences prefs = activity.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();
					String profile_str = String.format("realtime_profile_%s", user.getUsername());
					ed.putString(profile_str, "YES");
					ed.commit();
					
					// 프로필 보기
					openProfile(position);
				}
		        
		}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
		    }
		});

				alert_internet.setTitle("확인");
				alert_internet.setMessage( String.format("%s님의 프로필을 보시겠습니까?\n\n( 하트 %d개 소모 )", user.getUsername(), heartCost) );
				
				AppConfig.getInstance().showDialogSafely(activity, alert_internet);
		}
		else
		{
			// 프로필 열기
			openProfile(position);
		}
	}
	
	/**
	 * Maps an age to a Korean age band by upper bounds checked in order; e.g. 25 passes 19 and 23
	 * and stops at 26, giving "20대 중반". Any age of 19 or below, negatives included, gives "10대
	 * 후반", and 50 or above gives "50대 이상".
	 */
	public String getAgeGroup( int age )
	{
		String ageStr = "";
		if( age <= 19 )
			ageStr = "10대 후반";
		else if( age <= 23 )
			ageStr = "20대 초반";
		else if( age <= 26 )
			ageStr = "20대 중반";
		else if( age <= 29 )
			ageStr = "20대 후반";
		else if( age <= 33 )
			ageStr = "30대 초반";
		else if( age <= 36 )
			ageStr = "30대 중반";
		else if( age <= 39 )
			ageStr = "30대 후반";
		else if( age <= 43 )
			ageStr = "40대 초반";
		else if( age <= 46 )
			ageStr = "40대 중반";
		else if( age <= 49 )
			ageStr = "40대 후반";
		else
			ageStr = "50대 이상";
		
		return ageStr;
	}
	
	/**
	 * The chosen user is handed over through the AppConfig singleton rather than the intent, so
	 * setTargetUser must run before the activity starts; the bundle carries only display flags.
	 */
	public void openProfile(int position)
	{
		HashMap<String, Object> item = items.get(position);
		ParseUser user = (ParseUser) item.get("user_id");
		
		Intent intent = new Intent(getContext(), View_UserProfileActivity.class);
		Bundle _bundle = new Bundle();
		_bundle.putInt("iLounge_step", 5);
		_bundle.putInt("is_hide_friend_request", 0);
		_bundle.putBoolean("bDetailUser", false);
		_bundle.putBoolean("is_xp_hide", false);
		intent.putExtras(_bundle);
		AppConfig.getInstance().setTargetUser(user);
		getContext().startActivity(intent);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ParseUser user = ParseUser.getCurrentUser(); 
		if( user.getInt("pf_gender") == 1 ){
			heartCost = 5;
		}
		else
			heartCost = 1;
		
		// 제한모드일때 무조건 무료로 보여준다
		if( AppConfig.getInstance().isLimitMode() )
			heartCost = 0;
		
		ProfileViewHolder holder;
	
		// A row is inflated and its views looked up only when no recycled view is given; the
		// holder is then kept as the view's tag.
		if (convertView == null) {
			holder = new ProfileViewHolder();
			convertView = inflater.inflate(layoutRes, null);
			holder.avatar = (ImageButton) convertView.findViewById(R.id.ctrl_profile_img);
			TextView ctrl_lb_title = (TextView)convertView.findViewById(R.id.ctrl_lb_title);
			holder.nameText = (TextView)convertView.findViewById(R.id.ctrl_lb_user_id);
			holder.introText = (TextView)convertView.findViewById(R.id.ctrl_lb_last_ment);
			holder.ageText = (TextView)convertView.findViewById(R.id.ctrl_lb_age);
			holder.profileText = (TextView)convertView.findViewById(R.id.ctrl_lb_profile);
			holder.realTimeLayout = (LinearLayout)convertView.findViewById(R.id.ctrl_layout_real_time);
		
			convertView.setTag(holder);
		}
		else {
			holder = (ProfileViewHolder)convertView.getTag();
		}

		HashMap<String, Object> item = items.get(position);
		if( item != null ){
			ParseUser par_user = (ParseUser) item.get("user_id");
			Date real_date = (Date) item.get("real_date");
			
			// 프로필 이미지
			holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bitmap = (Bitmap) item.get("target_Image");
			holder.avatar.setImageBitmap(bitmap);

			// 시분 정보
			SimpleDateFormat sdf = new SimpleDateFormat("aa h시 접속");
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			String timeStr = sdf.format(real_date);
			
			// 실시간 프로필 데이터 삽입!
			String age_group = getAgeGroup( par_user.getInt("pf_age") );
			// 시구동 추출
			String city = par_user.getString("pf_city");
			// A missing city becomes empty, and a longer one is cut to its first two characters;
			// e.g. "서울시 강남구" becomes "서울".
			if( city == null )
				city = "";
			if( city.length() >= 2 )
				city = city.substring(0, 2);
			
			int nHeight = par_user.getInt("pf_height");
			String profile_info = String.format("%s | %s | %dcm | %s", city, age_group, nHeight, par_user.getString("pf_job"));
			
			holder.nameText.setText(par_user.getUsername());
			holder.ageText.setText(timeStr);
			holder.profileText.setText(profile_info);
			holder.introText.setText(par_user.getString("pf_myintro"));
			
			// Listeners are set again on every bind so a recycled row opens the profile for its
			// current position, not the one it was first built for.
			holder.realTimeLayout.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(final View v) {
			    	showProfileDialog( position );
			    }
				});
			
			holder.avatar.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(final View v) {
			    	showProfileDialog( position );
			    }
				});
		}
		
		return convertView;
	}
	
	
	class ProfileViewHolder {
		ImageButton avatar;
		TextView nameText;
		TextView introText;
		TextView ageText;
		TextView profileText;
		LinearLayout realTimeLayout;
	}
}
