/*
 * Binds each lounge row, described by a HashMap, to two candidate photo buttons, a step image, two
 * retry marks and a select button. Views are reused through a LoungeViewHolder stored as the row's
 * tag. For that reason every bind resets the retry marks and images and re-attaches all listeners,
 * so a previous row's state does not show. The map supplies first_lounge_step as an Integer, plus
 * first and second target users, match objects and images; the match objects are read only when
 * the step is above zero. Clicks hand the chosen users and objects to the shared AppConfig
 * instance, start the profile, friend-request or selection screen, and record the clicked row in
 * AppConfig.
 */
package kr.co.sydaren.soyou;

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

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class LoungeListAdapter extends ArrayAdapter<HashMap<String, Object>>{

    private Context context;
    private int layoutResId;
    private ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater;

    public LoungeListAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, Object>> objects) {
        super(context, layoutResourceId, objects);

        this.context = context;
        layoutResId = layoutResourceId;
        items = objects;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class LoungeViewHolder {

        ImageButton firstButton;
        ImageButton secondButton;
        ImageButton selectButton;

        ImageView firstRetryImage;
        ImageView secondRetryImage;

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

        final LoungeViewHolder holder;

        // A null view means there is no row to recycle; otherwise the holder saved earlier by
        // setTag is taken back.
        if(view == null) {
            holder = new LoungeViewHolder();

            view = inflater.inflate(layoutResId, null);

            holder.firstButton = (ImageButton)view.findViewById(R.id.ctrl_first_img);
            holder.secondButton = (ImageButton)view.findViewById(R.id.ctrl_second_img);
            holder.selectButton = (ImageButton)view.findViewById(R.id.ctrl_LoungeSelect_btn);
            holder.firstRetryImage = (ImageView) view.findViewById(R.id.ctrl_lounge_view_btn_retry_01);
            holder.secondRetryImage = (ImageView) view.findViewById(R.id.ctrl_lounge_view_btn_retry_02);

            view.setTag(holder);
        } else {
            holder = (LoungeViewHolder)view.getTag();
        }

        // Retry marks start hidden on each bind because a recycled row may still show marks from
        // the item it held before.
        holder.firstRetryImage.setVisibility(View.GONE);
        holder.secondRetryImage.setVisibility(View.GONE);

        HashMap<String,Object> item = items.get(position);
        if(item != null) {

            // Unboxing requires the map to hold an Integer under this key; a missing key throws a
            // NullPointerException.
            int iLoungeStep = (Integer)item.get("first_lounge_step");

            ParseObject firstMatch = null;
            ParseObject secondMatch = null;
            // At step 0 the match objects are not read, so both stay null and no retry mark can
            // appear.
            if(iLoungeStep > 0) {
                firstMatch = (ParseObject) item.get("first_object_id");
                secondMatch = (ParseObject) item.get("second_object_id");
            }

            ImageView stepImage = (ImageView)view.findViewById(R.id.ctrl_step_img);
            int stepImageId = 0;
            // Steps 0 to 3 pick the matching r00 to r03 image and step 4 picks r05. Any other
            // value leaves the image as it was, which on a recycled row is the previous item's
            // image.
            if(iLoungeStep == 0) {
                stepImageId = R.drawable.lounge_view_cell_img_r00_u07;
                stepImage.setImageResource(stepImageId);
            } else if(iLoungeStep == 1) {
                stepImageId = R.drawable.lounge_view_cell_img_r01_u07;
                stepImage.setImageResource(stepImageId);
            } else if(iLoungeStep == 2) {
                stepImageId = R.drawable.lounge_view_cell_img_r02_u07;
                stepImage.setImageResource(stepImageId);
            } else if(iLoungeStep == 3) {
                stepImageId = R.drawable.lounge_view_cell_img_r03_u07;
                stepImage.setImageResource(stepImageId);
            } else if(iLoungeStep == 4) {
                stepImageId = R.drawable.lounge_view_cell_img_r05_u07;
                stepImage.setImageResource(stepImageId);
            }

            // retry marks (ment_number 101)
            int firstMissionNumber = 0;
            // Any failure reading ment_number leaves the number at 0, so the retry mark stays
            // hidden.
            try {
                if(firstMatch != null && firstMatch.get("ment_number") != null) {
                    firstMissionNumber = firstMatch.getInt("ment_number");
                }
            } catch (Exception ex) {

            }

            if(firstMissionNumber == 101) {
                holder.firstRetryImage.setVisibility(View.VISIBLE);
            }


            // Same check for the second match, independent of the first; for example, first 101
            // and second 0 shows only the first mark.
            int secondMissionNumber = 0;
            try {
                if(secondMatch != null && secondMatch.get("ment_number") != null) {
                    secondMissionNumber = secondMatch.getInt("ment_number");
                }
            } catch (Exception ex) {

            }

            if(secondMissionNumber == 101) {
                holder.secondRetryImage.setVisibility(View.VISIBLE);
            }

            // image
            Bitmap firstImage = (Bitmap)item.get("first_Image");
            // The scaled result is only shown and never written back to the map, so scaling runs
            // again on every bind.
            if(firstImage != null) {
                firstImage = BitmapUtil.scaleBitmap(firstImage, 50);

                holder.firstButton.setImageBitmap(firstImage);
                holder.firstButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // Clearing the image keeps a recycled button from showing another item's photo.
                holder.firstButton.setImageBitmap(null);
            }

            Bitmap secondImage = (Bitmap)item.get("second_Image");
            if(secondImage != null) {
                secondImage = BitmapUtil.scaleBitmap(secondImage, 50);
                holder.secondButton.setImageBitmap(secondImage);
                holder.secondButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                holder.secondButton.setImageBitmap(null);
            }

            // click listener
            holder.firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HashMap<String, Object> item = items.get(position);
                    ParseUser firstUser = (ParseUser)item.get("first_target_id");
                    int iLounge_step = (Integer)item.get("first_lounge_step");

                    //프로필 열기
                    Intent profileIntent = new Intent(getContext(), View_UserProfileActivity.class);
                    // The lounge step travels as an intent extra, while the user to show is passed
                    // through AppConfig.setTargetUser before the activity starts.
                    Bundle bundle = new Bundle();
                    bundle.putInt("iLounge_step", iLounge_step);
                    // The friend-request option is flagged to be hidden only at step 4.
                    if(iLounge_step == 4)
                        bundle.putInt("is_hide_friend_request", 1);
                    bundle.putBoolean("bDetailUser", false);
                    profileIntent.putExtras(bundle);

                    AppConfig.getInstance().setTargetUser(firstUser);

                    getContext().startActivity(profileIntent);
                }
            });

            // At step 4 the second photo is not clickable, and the select button opens the
            // friend-request popup for the first user, with first_object_id as the match object.
            if(iLoungeStep == 4) {
                holder.secondButton.setOnClickListener(null);
                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AppConfig appStore = AppConfig.getInstance();

                        HashMap<String, Object> item = items.get(position);
                        ParseUser receiver = (ParseUser)item.get("first_target_id");
                        ParseObject friendRequest = (ParseObject)item.get("first_object_id");

                        // These are set before startActivity, so the values are already in
                        // AppConfig when the popup is launched.
                        appStore.setMatchObject(friendRequest);

                        Intent intent = new Intent(getContext(), View_FriendRequestActivity.class);
                        appStore.setPartnerUser(receiver);
                        Bundle bundle = new Bundle();
                        bundle.putInt("iPopupType", 1);
                        intent.putExtras(bundle);
                        getContext().startActivity(intent);

                        // After launching, the finished row is reset to -1 and the clicked
                        // position is recorded as the selected row.
                        AppConfig.getInstance().setFinishedRow(-1);
                        AppConfig.getInstance().setSelectedRow(position);
                    }
                });
            } else {
                // Below step 4 the select button opens the selection screen; the first target
                // becomes the partner user and the second target goes to setMyUser.
                holder.selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        AppConfig appStore = AppConfig.getInstance();

                        HashMap<String, Object> item = items.get(position);
                        ParseUser firstUser = (ParseUser) item.get("first_target_id");
                        ParseUser secondUser = (ParseUser) item.get("second_target_id");

                        int iLounge_step = (Integer)item.get("first_lounge_step");
                        // At step 0 the match object and chat room in AppConfig are left
                        // unchanged, so they keep whatever an earlier click stored.
                        if(iLounge_step > 0) {
                            ParseObject firstMatch = (ParseObject) item.get("first_object_id");
                            ParseObject secondMatch = (ParseObject) item.get("second_object_id");
                            appStore.setMatchObject(firstMatch);
                            // The second match object is stored as the chat room.
                            appStore.setChatRoom(secondMatch);
                        }

                        Intent intent = new Intent(getContext(), View_SelectActivity.class);
                        appStore.setPartnerUser(firstUser);
                        appStore.setMyUser(secondUser);

                        Bundle bundle = new Bundle();
                        bundle.putInt("iStepLounge", iLounge_step);
                        intent.putExtras(bundle);
                        getContext().startActivity(intent);

                        AppConfig.getInstance().setFinishedRow(-1);
                        AppConfig.getInstance().setSelectedRow(position);
                    }
                });

                // The second photo opens that user's profile the same way as the first photo.
                holder.secondButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        HashMap<String,Object> item = items.get(position);
                        ParseUser secondUser = (ParseUser)item.get("second_target_id");
                        int iLounge_step = (Integer)item.get("first_lounge_step");


                        //프로필 열기
                        Intent profileIntent = new Intent(getContext(), View_UserProfileActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("iLounge_step", iLounge_step);
                        // This listener is attached only when the bound step is not 4. The step is
                        // read again at click time, though, so the flag follows the item's current
                        // value.
                        if(iLounge_step == 4)
                            bundle.putInt("is_hide_friend_request", 1);
                        bundle.putBoolean("bDetailUser", false);
                        profileIntent.putExtras(bundle);

                        AppConfig.getInstance().setTargetUser(secondUser);
                        getContext().startActivity(profileIntent);
                    }
                });
            }



        }


        return view;
    }
}
