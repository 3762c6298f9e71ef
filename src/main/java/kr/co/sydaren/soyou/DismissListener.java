/*
 * Button handler that only closes its dialog; RetryObjectCallback uses it for its fetch-error
 * alert.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    DismissListener(RetryObjectCallback retryCallback) {
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
