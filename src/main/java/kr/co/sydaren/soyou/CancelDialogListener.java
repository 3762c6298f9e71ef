/*
 * Cancel button of the retry dialog: closes the dialog and clears the adapter's isBusy flag, so
 * the next row tap can proceed.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final RetryClickListener clickListener;

    CancelDialogListener(RetryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        clickListener.adapter.isBusy = false;
    }
}
