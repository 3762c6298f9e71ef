/*
 * Shows a list of profile rows. Each row is a photo button, a D-day label, and an age and job
 * line, built from the row's target_id user and object_id match object. Rows reuse a
 * ProfileViewHolder kept in the view's tag. Each bind attaches a new ProfileClickListener, which
 * reads this adapter's heartMode, heartCost, activity and items fields and ends in
 * openUserProfile.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ProfileListAdapter extends ArrayAdapter<HashMap<String, Object>>{

    Context context;
    private int layoutResId;
    ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater;
    public Activity activity;
    public boolean heartMode;
    /**
     * Hearts charged to unlock a profile in heart mode; fixed once in the constructor.
     */
    public int heartCost;

    public ProfileListAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, Object>> objects) {
        super(context, layoutResourceId, objects);

        this.context = context;
        layoutResId = layoutResourceId;
        items = objects;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // heart cost depends on the current user's gender
        ParseUser user = ParseUser.getCurrentUser();
        // ParseUser.getCurrentUser must return a user here. A pf_gender of 1 costs 5 hearts; any
        // other value, including a missing field read as 0, costs 1.
        if(user.getInt("pf_gender") == 1) {
            heartCost = 5;
        } else {
            heartCost = 1;
        }
    }

    /**
     * Returns the target date's day minus the session start's day. Each is taken as whole days
     * since the epoch, by integer division of UTC milliseconds by 86,400,000. For example, a
     * target three days before the session start gives -3. Any exception, such as a null date or
     * session start, is printed and yields 0.
     */
    public int daysUntil(Date targetDate) {
        int days = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(AppConfig.getInstance().getSessionStart());
            Calendar targetCalendar = Calendar.getInstance();
            targetCalendar.setTime(targetDate);

            long currentTime = targetCalendar.getTimeInMillis();
            long targetTime = calendar.getTimeInMillis();

            long daysUntil = currentTime/(3600*1000*24) - targetTime/(3600*1000*24);
            days = (int)daysUntil;
        } catch(Exception e) {
            e.printStackTrace();
        }

        return days;
    }

    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }

    class ProfileViewHolder {

        ImageButton profileButton;
        TextView dayLabel;
        TextView descLabel;

    }

    public void openUserProfile(int position) {
        ParseUser targetUser = (ParseUser)items.get(position).get("target_id");

        //프로필 열기
        Intent profileIntent = new Intent(getContext(), View_UserProfileActivity.class);
        Bundle bundle = new Bundle();
        // Heart mode opens the profile with step 5, otherwise step 6; the user itself goes through
        // AppConfig, not the intent.
        int iLounge_step = heartMode ? 5 : 6;
        bundle.putInt("iLounge_step", iLounge_step);
        bundle.putInt("is_hide_friend_request", 0);
        bundle.putBoolean("bDetailUser", false);
        bundle.putBoolean("is_xp_hide", false);
        profileIntent.putExtras(bundle);
        AppConfig.getInstance().setTargetUser(targetUser);
        getContext().startActivity(profileIntent);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final ProfileViewHolder holder;

        if(view == null) {
            holder = new ProfileViewHolder();

            view = inflater.inflate(layoutResId, null);

            holder.profileButton = (ImageButton)view.findViewById(R.id.ctrl_profile_img);
            holder.dayLabel = (TextView)view.findViewById(R.id.ctrl_lb_day);
            holder.descLabel = (TextView)view.findViewById(R.id.ctrl_lb_desc);

            view.setTag(holder);
        } else {
            holder = (ProfileViewHolder)view.getTag();
        }

        final HashMap<String, Object> item = items.get(position);

        if(item != null) {

            ParseUser user = (ParseUser)item.get("target_id");
            ParseObject match = (ParseObject)item.get("object_id");

            holder.profileButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap userImage = (Bitmap) item.get("target_Image");
            // The photo is set even when null, which clears a recycled button's previous image.
            holder.profileButton.setImageBitmap(userImage);
            if(userImage != null) holder.profileButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // A new listener on each bind carries this row's position and replaces any listener
            // from the row's previous item.
            holder.profileButton.setOnClickListener(new ProfileClickListener(this, position));

            // daysUntil is negated for display: a match created three days before the session
            // start gives -3, shown as D-3.
            String daysLeft = String.format(" D-%d ", -daysUntil(match.getCreatedAt()));
            holder.dayLabel.setText(daysLeft);

            String userDesc = String.format("%d세 | %s", user.getInt("pf_age"), user.getString("pf_job"));
            holder.descLabel.setText(userDesc);
        }




        return view;
    }

}
