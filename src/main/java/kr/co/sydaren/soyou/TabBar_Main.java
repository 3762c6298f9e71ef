/*
 * LinearLayout that inflates activity_tabbar_main and attaches it as its own children when built,
 * usable as a layout XML tag.
 */
package kr.co.sydaren.soyou;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class TabBar_Main  extends LinearLayout {

	public TabBar_Main(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_tabbar_main, this, true);
	}
}
