/*
 * Handles the rival lookup that ViewRivalListener started. When a user matched target_rival_name,
 * it stores that user as AppConfig's target user and opens View_UserProfileActivity with the row's
 * lounge step, bDetailUser false and the friend request hidden. Found or not, it clears isBusy,
 * which RetryClickListener set when the dialog opened.
 */
package kr.co.sydaren.soyou;

import android.content.Intent;
import android.os.Bundle;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

class RivalUserCallback implements GetCallback<ParseUser> {
    final ViewRivalListener viewRivalListener;

    RivalUserCallback(ViewRivalListener viewRivalListener) {
        this.viewRivalListener = viewRivalListener;
    }

    @Override
    public void done(final ParseUser object, ParseException e) {
        if (e == null && object != null) {
            final int loungeStep = (int) viewRivalListener.rowMap.get("lounge_step");

            Intent intent = new Intent(viewRivalListener.clickListener.adapter.getContext(), View_UserProfileActivity.class);

            Bundle bundle = new Bundle();
            bundle.putInt("iLounge_step", loungeStep);
            bundle.putBoolean("bDetailUser", false);
            bundle.putInt("is_hide_friend_request", 1);

            intent.putExtras(bundle);

            AppConfig.getInstance().setTargetUser(object);

            viewRivalListener.clickListener.adapter.getContext().startActivity(intent);
        }

        viewRivalListener.clickListener.adapter.isBusy = false;
    }
}
