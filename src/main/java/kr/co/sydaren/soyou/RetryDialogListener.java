/*
 * Retry button of the first dialog: sets the adapter's shared heartCost for the current user and
 * opens a second dialog asking to confirm the retry at that price. Its positive button goes to
 * ConfirmRetryListener, which reads heartCost back from the adapter, and its negative button to
 * ResetDismissListener.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseObject;
import com.parse.ParseUser;

class RetryDialogListener implements DialogInterface.OnClickListener {
    final RetryClickListener clickListener;
    final ParseObject loungeObject;
    final ParseUser targetUser;

    RetryDialogListener(RetryClickListener clickListener, ParseObject loungeObject, ParseUser targetUser) {
        this.clickListener = clickListener;
        this.loungeObject = loungeObject;
        this.targetUser = targetUser;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();

        int loungeStep = loungeObject.getInt("lounge_step");

        // Reset to 20 on every pass so a 10 from an earlier pass cannot carry over; users whose
        // pf_gender is 2 pay 10.
        clickListener.adapter.heartCost = 20;
        if (ParseUser.getCurrentUser().getInt("pf_gender") == 2) {
            clickListener.adapter.heartCost = 10;
        }

        String message = String.format("%s님에게 재도전을\n신청하시겠습니까?\n\n( 재도전 하트   ♥ -%d )", loungeObject.getString("target_nickname"), clickListener.adapter.heartCost);

        AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.adapter.context);
        builder.setPositiveButton("재도전하기", new ConfirmRetryListener(this))
                .setNegativeButton("취소", new ResetDismissListener(this));

        builder.setTitle(targetUser.getUsername());
        builder.setMessage(message);
        AppConfig.getInstance().showDialogSafely(clickListener.adapter.activity, builder);
    }
}
