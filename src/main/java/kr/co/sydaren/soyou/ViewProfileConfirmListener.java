/*
 * Confirms paying hearts to unlock a profile. If store_heart is below the adapter's heartCost, it
 * only shows a shortage notice. Otherwise it moves heartCost from store_heart to store_heart_use
 * and saves the user in the background. It then logs the purchase, marks the profile unlocked in
 * preferences and opens it.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.parse.ParseUser;

class ViewProfileConfirmListener implements DialogInterface.OnClickListener {

    final ProfileClickListener clickListener;
    final ParseUser user;

    ViewProfileConfirmListener(ProfileClickListener pc, ParseUser u) {
        this.clickListener = pc;
        this.user = u;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
        ParseUser currentUser = ParseUser.getCurrentUser();
        int restHeart = currentUser.getInt("store_heart");
        // With a cost of 5, for example, 3 hearts shows the notice, while 7 hearts leaves 2 after
        // the charge.
        if(restHeart < clickListener.adapter.heartCost) {
            AlertDialog.Builder confirmAlertBuilder = new AlertDialog.Builder(clickListener.adapter.context);
            confirmAlertBuilder.setPositiveButton("확인", new DialogDismissListener(this));
            confirmAlertBuilder.setTitle("확인");
            confirmAlertBuilder.setMessage(String.format("프로필 보기를 위한 하트가 부족합니다!\n\n( 하트 %d개 필요 )", clickListener.adapter.heartCost));

            AppConfig.getInstance().showDialogSafely(clickListener.adapter.activity, confirmAlertBuilder);
        } else {

            // decrease heart
            currentUser.increment("store_heart", -clickListener.adapter.heartCost);
            currentUser.increment("store_heart_use", clickListener.adapter.heartCost);
            // saveInBackground does not wait, so the profile opens before the server has the new
            // counts.
            currentUser.saveInBackground();

            String productDesc = String.format("%s", user.getUsername());
            AppConfig.getInstance().logPurchaseDelayed("매력프로필", productDesc, clickListener.adapter.heartCost, 1);

            // realtime profile

            String keyString = String.format("realtime_profile_%s", user.getUsername());
            SharedPreferences settings = clickListener.adapter.activity.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(keyString, "YES");
            // commit writes synchronously, so the YES flag is stored before the profile opens and
            // the next tap skips the payment prompt.
            editor.commit();

            clickListener.adapter.openUserProfile(clickListener.position);
        }
    }
}
