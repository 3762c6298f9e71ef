/*
 * Receives the downloaded bytes of a partner's first profile image and decodes them into an 80×80
 * thumbnail. It stores the thumbnail in the row under target_Image and caches the decoded bitmap
 * by partner id when that id is non-empty. It then asks the UI thread to redraw the list.
 */
package kr.co.sydaren.soyou;

import android.graphics.Bitmap;

import com.parse.GetDataCallback;
import com.parse.ParseException;

import java.util.HashMap;

class MatchImageCallback implements GetDataCallback {
    final MatchUserCallback userCallback;
    final HashMap item;
final String objectId;

    MatchImageCallback(MatchUserCallback userCallback, HashMap item, String objectId) {
        this.userCallback = userCallback;
        this.item = item;
        this.objectId = objectId;
    }

@Override
public void done(byte[] data, ParseException e) {
    // A failed download stores nothing and posts no redraw. A successful download that decodes to
    // no bitmap still posts the redraw.
    if (e == null) {
        Bitmap bitmap = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
        if(bitmap != null) {
            Bitmap bitmapTemp2 = BitmapUtil.resizeBitmap(bitmap, 80, 80);
            item.put("target_Image", bitmapTemp2);

            if(objectId != null && !objectId.isEmpty()){
                AppConfig.getInstance().saveBitmap(bitmap, "user_small_image", objectId, userCallback.callback.activity.activity);
            }
        }
        userCallback.callback.activity.runOnUiThread(new ImageAdapterRefreshRunnable(this)); // UI thread
    }
}
}
