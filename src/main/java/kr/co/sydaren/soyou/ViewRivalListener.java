/*
 * Rival button of the retry dialog: closes the dialog and queries for the first user whose
 * username equals the row's target_rival_name. RivalUserCallback receives the result and releases
 * isBusy.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;

class ViewRivalListener implements DialogInterface.OnClickListener {
    final RetryClickListener clickListener;
    final HashMap rowMap;

    ViewRivalListener(RetryClickListener clickListener, HashMap rowMap) {
        this.clickListener = clickListener;
        this.rowMap = rowMap;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("username", (String) rowMap.get("target_rival_name"));
        query.getFirstInBackground(new RivalUserCallback(this));
    }
}
