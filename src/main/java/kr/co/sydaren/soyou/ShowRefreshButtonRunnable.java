/*
 * Delayed task that makes the activity's refresh button visible again after the male result query
 * has answered.
 */
package kr.co.sydaren.soyou;

import android.view.View;

class ShowRefreshButtonRunnable implements Runnable {
    final RecentMatchListCallback callback;

    ShowRefreshButtonRunnable(RecentMatchListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.refreshButton.setVisibility(View.VISIBLE);
    }
}
