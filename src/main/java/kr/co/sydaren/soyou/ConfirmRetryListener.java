/*
 * Confirm button of the heart-cost dialog. It compares the current user's store_heart with the
 * adapter's heartCost, which RetryDialogListener has just set. With enough hearts it shows the
 * progress dialog and fetches the row's lounge object fresh from the server under AppConfig's
 * classPrefix class, then hands the result to RetryObjectCallback, which keeps isBusy set until
 * that chain ends. With too few hearts it shows a shortage alert and releases isBusy here.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

class ConfirmRetryListener implements DialogInterface.OnClickListener {
    final RetryDialogListener retryListener;

    ConfirmRetryListener(RetryDialogListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();

        final int heart = ParseUser.getCurrentUser().getInt("store_heart");
        LoungeAdapter adapter = retryListener.clickListener.adapter;

        // An equal balance is enough: with 20 hearts and a cost of 20, the retry goes ahead.
        if (heart >= adapter.heartCost)  {
            adapter.showProgress(true);

            ParseQuery<ParseObject> objectQuery = ParseQuery.getQuery(AppConfig.getInstance().classPrefix);
            objectQuery.getInBackground(retryListener.loungeObject.getObjectId(), new RetryObjectCallback(this));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle("확인");
            builder.setMessage("재도전을 하기 위한 하트가 부족합니다!");
            AppConfig.getInstance().showDialogSafely(adapter.activity, builder);

            adapter.isBusy = false;
        }
    }
}
