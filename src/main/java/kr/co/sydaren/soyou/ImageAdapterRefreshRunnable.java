/*
 * Posted after a partner thumbnail download, it makes the result list adapter redraw so the row
 * can show the image.
 */
package kr.co.sydaren.soyou;

class ImageAdapterRefreshRunnable implements Runnable {
    final MatchImageCallback imageCallback;

    ImageAdapterRefreshRunnable(MatchImageCallback imageCallback) {
        this.imageCallback = imageCallback;
    }

    @Override
    public void run() {
        imageCallback.userCallback.callback.activity.adapter.notifyDataSetChanged();
    }
}
