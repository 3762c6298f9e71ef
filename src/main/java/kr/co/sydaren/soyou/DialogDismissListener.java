/*
 * Dismisses the dialog whose button was clicked; used for the not-enough-hearts notice's confirm
 * button.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

    DialogDismissListener(ViewProfileConfirmListener vc) {

    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();
    }
}
