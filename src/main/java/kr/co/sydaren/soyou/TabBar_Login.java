/*
 * LinearLayout that inflates activity_tabbar_login into itself on construction, so declaring it in
 * XML brings that bar along.
 */
package kr.co.sydaren.soyou;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class TabBar_Login extends LinearLayout {
	public TabBar_Login(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_tabbar_login, this, true);
	}
}
