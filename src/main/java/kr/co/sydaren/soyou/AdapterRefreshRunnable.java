/*
 * Runnable that makes the result list adapter redraw. It reaches the activity through the user
 * callback that posts it.
 */
package kr.co.sydaren.soyou;

class AdapterRefreshRunnable implements Runnable {
    final MatchUserCallback userCallback;

    AdapterRefreshRunnable(MatchUserCallback userCallback) {
        this.userCallback = userCallback;
    }

@Override
public void run() {
    userCallback.callback.activity.adapter.notifyDataSetChanged();
}
}
