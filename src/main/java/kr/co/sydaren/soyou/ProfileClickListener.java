/*
 * Handles a tap on a profile photo in ProfileListAdapter. Outside heart mode it opens the profile
 * at once. In heart mode it blocks users whose member_status is 9 or 11 with a notice. It asks for
 * heart payment through ViewProfileConfirmListener when the profile has not been unlocked before,
 * and opens it directly when it has.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.parse.ParseUser;

import java.util.HashMap;

class ProfileClickListener implements View.OnClickListener {

    /**
     * Row index captured at bind time, used to look up the item in the adapter's list and passed
     * on to the payment confirmation.
     */
    final int position;
    final ProfileListAdapter adapter;

    ProfileClickListener(ProfileListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if(adapter.heartMode) {
            HashMap<String, Object> item = adapter.items.get(position);
            final ParseUser targetUser = (ParseUser)item.get("target_id");

            int memberStatus = targetUser.getInt("member_status");
            // Status 9 or 11 shows a notice with a single confirm button and stops, so no hearts
            // are asked for or spent.
            if(memberStatus == 9 || memberStatus == 11) {
                AlertDialog.Builder confirmAlertBuilder = new AlertDialog.Builder(adapter.context);
                confirmAlertBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                confirmAlertBuilder.setTitle("확인");
                String messageString = "";
                if(memberStatus == 9 || memberStatus == 11) {
                    messageString = String.format("%s 님은 꽃보다소개팅 운영 방침에 따라 어플 이용이 중지된 회원입니다.", targetUser.getUsername());
                } else {
                    messageString = String.format("%s 님은 현재 어플 \n이용이 중지된 상태입니다.", targetUser.getUsername());
                }
                confirmAlertBuilder.setMessage(messageString);

                AppConfig.getInstance().showDialogSafely(adapter.activity, confirmAlertBuilder);
                return;
            }

            // Unlock flag per username in the Event_Preferences file; for a user named abc the key
            // is realtime_profile_abc, and it is set to YES once hearts have been paid.
            String keyString = String.format("realtime_profile_%s", targetUser.getUsername());
            SharedPreferences settings = adapter.activity.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
            String flagString = settings.getString(keyString, "");

            // A missing key reads as the empty default, which counts as not yet unlocked.
            boolean flagBoolean = flagString != null && flagString.equals("YES") ? true : false;
            if(!flagBoolean) { // 아직 열람하지 않은 경우 : 하트 소모 확인
                AlertDialog.Builder confirmAlertBuilder = new AlertDialog.Builder(adapter.context);
                confirmAlertBuilder.setPositiveButton("프로필 보기", new ViewProfileConfirmListener(this, targetUser))
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                confirmAlertBuilder.setTitle("확인");
                // The message shows the adapter's heartCost, which is 5 or 1 depending on the
                // viewer's gender field.
                String messageString = String.format("%s님의 프로필을 보시겠습니까?\n\n( 하트 %d개 소모 )", targetUser.getUsername(), adapter.heartCost);
                confirmAlertBuilder.setMessage(messageString);

                AppConfig.getInstance().showDialogSafely(adapter.activity, confirmAlertBuilder);
                return;
            }
        }

        // Reached outside heart mode, or in heart mode when the flag is YES, so an unlocked
        // profile opens again without a new charge.
        adapter.openUserProfile(position);
    }
}
