/*
 * Receives the lounge object that ConfirmRetryListener fetched. On success it stores the object in
 * the adapter's loungeObject field, which retryLounge reads, and calls retryLounge with the
 * clicked row's position; from there retryLounge handles the progress dialog and isBusy. On an
 * error or a missing object it shows an error alert, hides the progress dialog and releases
 * isBusy.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

class RetryObjectCallback implements GetCallback<ParseObject> {
    final ConfirmRetryListener confirmListener;

    RetryObjectCallback(ConfirmRetryListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void done(ParseObject object, ParseException e) {
        LoungeAdapter adapter = confirmListener.retryListener.clickListener.adapter;

        if (e == null && object != null) {
            adapter.loungeObject = object;
            adapter.retryLounge(confirmListener.retryListener.clickListener.position);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
            builder.setPositiveButton("확인", new DismissListener(this));
            builder.setTitle("확인");
            builder.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e11)");
            AppConfig.getInstance().showDialogSafely(adapter.activity, builder);

            adapter.showProgress(false);
            adapter.isBusy = false;
        }
    }
}
