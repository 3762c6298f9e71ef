/*
 * Runnable that makes the result list adapter redraw when the male result query returns no
 * matches.
 */
package kr.co.sydaren.soyou;

class ListRefreshRunnable implements Runnable {
    final RecentMatchListCallback callback;

    ListRefreshRunnable(RecentMatchListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.adapter.notifyDataSetChanged();
    }
}
