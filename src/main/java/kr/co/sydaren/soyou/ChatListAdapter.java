/*
 * Renders a list of chat messages as bubble rows, each with text, a timestamp and an avatar. The
 * adapter keeps the caller's list rather than a copy, so sortByDate reorders that same list in
 * place, and getCount, getItem and getView all read from it. Each row is laid out from the
 * message's isMine flag. For the partner's messages, avatar and date are anchored left and the
 * text sits to the avatar's right. For the user's own messages, avatar and date are anchored
 * right. The two public avatar bitmaps are set from outside and used only when non-null.
 */
package kr.co.sydaren.soyou;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class ChatListAdapter extends ArrayAdapter<ChatMessage>{

    private Context context;
    private int layoutResId;
    private ArrayList<ChatMessage> messages;
    private LayoutInflater inflater;
    /**
     * Avatar drawn on rows where isMine is false; while it is null, the avatar view keeps whatever
     * the layout supplies.
     */
    public Bitmap partnerAvatar;
    public Bitmap myAvatar;
    ParseObject peerObject;
    ParseObject ownerObject;
    ParseUser currentUser;

    public ChatListAdapter(Context context, int layoutResourceId, ArrayList<ChatMessage> objects){
        super(context, layoutResourceId, objects);

        this.context = context;
        this.layoutResId = layoutResourceId;
        this.messages = objects;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns null instead of throwing when no list was given; an out-of-range position still
     * throws from the list itself.
     */
    @Override
    public ChatMessage getItem(int position) {

        ChatMessage message = null;
        if(this.messages != null)
            message = messages.get(position);

        return message;
    }

    /**
     * Orders messages oldest first by comparing their dates.
     */
    private static final Comparator<ChatMessage> byDate =
            new Comparator<ChatMessage>() {
                @Override
                public int compare(ChatMessage object1, ChatMessage object2) {
                    return object1.getDate().compareTo(object2.getDate());
                }
            };

    /**
     * Sorts the list handed to the constructor in place, so the new order is also seen by anyone
     * else holding that list.
     */
    public void sortByDate() {
        if(messages != null && messages.size() > 0)
            Collections.sort(this.messages, byDate);
    }

    @Override
    public int getCount() {
        return messages != null ? messages.size() : 0;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        View rowView;

        ChatMessage message = null;
        // An exception from getItem, such as an out-of-range position, leaves message null so the
        // row is drawn blank instead of failing.
        try {
            message = getItem(position);
        } catch(Exception e) {

        }

        // A new row is inflated on every call and the recycled view is not used. Because of this,
        // the addRule calls below always start from the layout's own rules and never stack on a
        // previous row's alignment.
        rowView = inflater.inflate(layoutResId, null);
        // Conversation bubble / text

        final TextView textView = (TextView) rowView.findViewById(R.id.ctrl_lb_message);
        final TextView dateView = (TextView) rowView.findViewById(R.id.ctrl_lb_sdate);
        final ImageView avatarView = (ImageView)rowView.findViewById(R.id.ctrl_img_avatar);
        final RelativeLayout dateLayout = (RelativeLayout)rowView.findViewById(R.id.layout_chat_cell);


        if(message != null) {
            textView.setText(message.getText());

            // Shows month, day, an AM/PM marker and 12-hour time in Seoul time, whatever the
            // device zone; a message at 14:05 Seoul time shows its hour as 02 beside the afternoon
            // marker.
            SimpleDateFormat df = new SimpleDateFormat("MM월 dd일 a hh:mm");
            df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
            final String stringDate = df.format(message.getDate());
            if(stringDate != null) {
                dateView.setText(stringDate);
            }


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)avatarView.getLayoutParams();
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)textView.getLayoutParams();
            RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams)dateView.getLayoutParams();

            // Partner's messages align to the left, mine to the right
            if (!message.isMine()) {


                textView.setBackgroundResource(R.drawable.chat_view_bubble_yours_u02);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // An anchor of 0 clears LEFT_OF, so the text is placed only to the right of the
                // avatar.
                params2.addRule(RelativeLayout.LEFT_OF, 0);
                params2.addRule(RelativeLayout.RIGHT_OF, R.id.ctrl_img_avatar);

                dateLayout.setGravity(Gravity.LEFT);

                if(partnerAvatar != null) {
                    avatarView.setImageBitmap(this.partnerAvatar);
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
            else {
                textView.setBackgroundResource(R.drawable.chat_view_bubble_mine_u02);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // Mirrors the partner case: RIGHT_OF is cleared so the text is placed only to the
                // left of the avatar.
                params2.addRule(RelativeLayout.RIGHT_OF, 0);
                params2.addRule(RelativeLayout.LEFT_OF, R.id.ctrl_img_avatar);

                dateLayout.setGravity(Gravity.RIGHT);

                if(myAvatar != null) {
                    avatarView.setImageBitmap(this.myAvatar);
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                textView.setTextColor(Color.WHITE);
            }

            avatarView.setLayoutParams(params);
            textView.setLayoutParams(params2);
            dateView.setLayoutParams(params4);
        } else {
            // Without a message the row shows empty text and date and keeps the layout's default
            // alignment and avatar.
            textView.setText("");
            dateView.setText("");
        }



        return rowView;
    }
}
