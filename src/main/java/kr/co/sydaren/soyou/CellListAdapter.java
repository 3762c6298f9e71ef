/*
 * Binds a list of map-backed rows to list cells and caches each inflated view's child views in a
 * holder kept as the view's tag. Each row supplies "title", "sub_title" and an Integer
 * "cell_order". The cell_order value picks both the cell's icon and the screen its tap opens. A
 * tap first reads the current Parse user. A member_status of 0 shows a pending-approval dialog
 * through AppConfig.showDialogSafely, hosted by the public activity field. Any other status starts
 * the activity that matches cell_order.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class CellListAdapter extends ArrayAdapter<HashMap<String, Object>> {

	private Context context;
	private int layoutResId;
	/**
	 * The same list handed to the superclass; getItem and getCount read it directly, and getCount
	 * returns 0 while it is null.
	 */
	private ArrayList<HashMap<String, Object>> items = null;

	private LayoutInflater inflater;
	/**
	 * Public and assigned from outside; used only as the host passed to showDialogSafely for the
	 * pending-approval dialog.
	 */
	public Activity activity;
	
	public CellListAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, Object>> data)
	{
		super(context, layoutResourceId, data);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.items = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public HashMap<String, Object> getItem(int position)
	{
		// Reads the backing list directly, so an out-of-range position throws
		// IndexOutOfBoundsException.
		return this.items.get(position);
	}

	@Override
	public int getCount()
	{
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids shift whenever rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		CellViewHolder holder;

		// A null view means nothing was recycled: inflate, look up the children once and store the
		// holder as the tag; otherwise the tag already holds them.
		if (view == null)
		{
			holder = new CellViewHolder();

			// Inflating with a null root means the layout's root layout_ attributes have no parent
			// to build LayoutParams from.
			view = inflater.inflate(this.layoutResId, null);
			
			holder.layout       = (LinearLayout)view.findViewById(R.id.ctrl_layout1);
			holder.profileImage = (ImageView)view.findViewById(R.id.ctrl_profile_img);

			holder.titleView    = (TextView)view.findViewById(R.id.ctrl_lb_title);
			holder.subTitleView = (TextView)view.findViewById(R.id.ctrl_lb_sub_title);
			
			view.setTag(holder);
		}
		else
		{
			holder = (CellViewHolder)view.getTag();
		}

		// When the entry is null, the view is returned without rebinding text, icon or listener.
		final HashMap<String,Object> item = this.items.get(position);

		if (item != null)
		{
			String strTitle    = (String)item.get("title");
			String strSubTitle = (String)item.get("sub_title");

			holder.titleView.setText(strTitle);
			holder.subTitleView.setText(strSubTitle);
			
			// cell_order must be present as an Integer; a missing value throws
			// NullPointerException on unboxing.
			final int cellOrder = (Integer)item.get("cell_order");
			
			// Orders 0, 1 and 2 map to the charm, realtime and other images; any other value
			// leaves the image untouched.
			if (cellOrder == 0)
			{
				holder.profileImage.setImageResource(R.drawable.centerlist_view_img_charm);
			}
			else if (cellOrder == 1)
			{
				holder.profileImage.setImageResource(R.drawable.centerlist_view_img_realtime);
			}
			else if (cellOrder == 2)
			{
				holder.profileImage.setImageResource(R.drawable.centerlist_view_img_other);
			}
			
			// The listener is attached to the inner layout and set again on every bind, so it
			// always captures this row's cellOrder.
			holder.layout.setOnClickListener(new View.OnClickListener()
			{   
				@Override
				public void onClick(View v)
				{
					// The user is read at click time, so an approval granted after the list was
					// bound takes effect on the next tap.
					ParseObject currentUser = ParseUser.getCurrentUser();
					
					// A pf_gender of 1 gets a trial-version title pointing to the profile
					// settings; any other value gets a please-wait message. Both dialogs are
					// cancelable and only dismiss.
					if (currentUser.getInt("member_status") == 0)
					{
						String msg = "";
						AlertDialog.Builder builder;
						
						// 가입대기 상태의 사용자임.
						if (currentUser.getInt("pf_gender") == 1)
						{
							builder = new AlertDialog.Builder(context);
							
							builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
							{
							    public void onClick(DialogInterface dialog, int which)
							    {
							        dialog.dismiss();
							    }
							});
							builder.setCancelable(true);
							builder.setTitle("체험버전 안내");
							msg = "회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.";
						}
						else
						{
							builder = new AlertDialog.Builder(context);
							
							builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
							{
							    public void onClick(DialogInterface dialog, int which)
							    {
							        dialog.dismiss();
							    }
							});
							builder.setCancelable(true);
							builder.setTitle("조금만 기다려주세요.");
							msg = "회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.";
						}
						
						builder.setMessage(msg);
						AppConfig.getInstance().showDialogSafely(activity, builder);
						
						// Returning here keeps pending members from ever reaching the navigation
						// below.
						return;
					}
					
					Intent intent = null;

					// This uses the same 0/1/2 mapping as the icon; an unknown order returns
					// early, so intent is never null at startActivity.
					if (cellOrder == 0)
					{
						intent = new Intent(getContext(), View_CharmActivity.class);
					}
					else if (cellOrder == 1)
					{
						intent = new Intent(getContext(), View_RealTimeListActivity.class);
					}
					else if (cellOrder == 2)
					{
						intent = new Intent(getContext(), View_OtherStoreActivity.class);
					}
					else
					{
						return;
					}

					getContext().startActivity(intent);
				}
			});
		}

		return view;
	}
	
	/**
	 * Holds the four child views found once per inflated cell, so getView can rebind without
	 * calling findViewById again.
	 */
	class CellViewHolder
	{
		LinearLayout layout;
		ImageView    profileImage;
		TextView     titleView;
		TextView     subTitleView;
	}
	
}
