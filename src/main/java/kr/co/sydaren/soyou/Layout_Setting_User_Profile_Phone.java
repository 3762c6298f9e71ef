/*
 * ScrollView that inflates activity_view_setting_user_profile_phone and attaches the views to
 * itself when constructed, so it can be placed directly in layout XML.
 */
package kr.co.sydaren.soyou;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ScrollView;

public class Layout_Setting_User_Profile_Phone  extends ScrollView {
	public Layout_Setting_User_Profile_Phone(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_view_setting_user_profile_phone, this, true);
	}
}
