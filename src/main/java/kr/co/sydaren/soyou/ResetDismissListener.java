/*
 * Cancel button of the heart-cost confirmation: closes the dialog and clears the adapter's isBusy
 * flag, so the retry flow ends without any charge.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class ResetDismissListener implements DialogInterface.OnClickListener {
    final RetryDialogListener retryListener;

    ResetDismissListener(RetryDialogListener retryListener) {
        this.retryListener = retryListener;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        retryListener.clickListener.adapter.isBusy = false;
    }
}
