/*
 * Click handler for a row's retry button, holding the adapter and the row position captured when
 * the row was drawn. It takes the adapter-wide isBusy lock, reads the row's lounge object and
 * target user, and shows a three-button dialog. The buttons hand off to ViewRivalListener,
 * RetryDialogListener and CancelDialogListener, and the handlers further down those paths clear
 * isBusy again.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;

class RetryClickListener implements View.OnClickListener {
    final LoungeAdapter adapter;
    final int position;

    RetryClickListener(LoungeAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // A second tap while any lounge action is still running is ignored.
        if (adapter.isBusy) {
            return;
        }

        adapter.isBusy = true;

        HashMap<String, Object> rowMap = adapter.items.get(position);

        final ParseObject loungeObject = (ParseObject) rowMap.get("object_id");
        final ParseUser userObject = (ParseUser) rowMap.get("target_id");

        String messageBody = String.format("%s님을 2단계로 \n한번 더 선택합니다.\n\n상대방 라운지에는 자신이 재도전 한것으로 표시되며 같은 단계로 한번 더 소개됩니다.", loungeObject.getString("target_nickname"));

        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setPositiveButton("라이벌 보기", new ViewRivalListener(this, rowMap))
                .setNeutralButton("재도전", new RetryDialogListener(this, loungeObject, userObject))
                .setNegativeButton("취소", new CancelDialogListener(this));

        builder.setTitle(userObject.getUsername());
        builder.setMessage(messageBody);

        AppConfig.getInstance().showDialogSafely(adapter.activity, builder);
    }
}
