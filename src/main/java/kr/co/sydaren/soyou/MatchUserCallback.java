/*
 * Handles the partner user fetched for one match of the male result list. A match whose
 * is_result_selected is 1 becomes a row holding the partner, name, date and thumbnail, with its
 * step lowered by one. A match still at 0 with lounge_step 1 adds no row. Instead, an eligible
 * partner idle for over 14 days may trigger a one-time random pairing through matchPartner. Every
 * response, failed or not, lowers the activity's shared pendingCount, and the last one sorts,
 * redraws and ends loading.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

class MatchUserCallback implements GetCallback<ParseUser> {
    final RecentMatchListCallback callback;
    final ParseObject matchObject;

    MatchUserCallback(RecentMatchListCallback callback, ParseObject matchObject) {
        this.callback = callback;
        this.matchObject = matchObject;
    }

    @Override
    public void done(final ParseUser partnerUser, ParseException e) {
        // A failed lookup or a missing partner skips to the pendingCount step. The match gives no
        // row but still counts as answered.
        if (e == null && partnerUser != null) {
            int partnerStatus = partnerUser.getInt("member_status");
int r_all = matchObject.getInt("lounge_step");
int rs = matchObject.getInt("is_result_selected");
if (rs == 1) {
    HashMap<String, Object> item = new HashMap<String, Object>();
item.put("object_id", matchObject);
item.put("target_id", partnerUser);

// 상대가 정해준 정식 상대 닉네임
String tr_name = null;
try { tr_name = matchObject.getString("mr_name");
} catch(Exception trNameException) { }
item.put("target_rival_name", tr_name);

item.put("createdAt", matchObject.getCreatedAt());

                    final String objectId = partnerUser.getObjectId();
                    final String cacheImgKey = "user_small_image";
                    // A cached thumbnail is used when present. Otherwise the row is added now
                    // without an image, and MatchImageCallback fills it in and redraws later.
                    final Bitmap loadedBitmap = AppConfig.getInstance().loadBitmap(cacheImgKey, objectId, callback.activity.activity);
                    if (loadedBitmap != null) {
                        item.put("target_Image", BitmapUtil.resizeBitmap(loadedBitmap, 80, 80));
                    } else {
                        ParseFile targetImgFile = (ParseFile)partnerUser.get("imgFile1");
                        if(targetImgFile != null) {
                            targetImgFile.getDataInBackground(
                                    new MatchImageCallback(this, item, objectId));
                        }
                    }

item.put("is_result_selected", 1); // 결과 전달중만 사용
// sortResults keeps only steps 0 to 3, so after this decrement only stored steps 1 to 4 are shown;
// a stored 4 lands in the first group.
item.put("lounge_step", matchObject.getInt("lounge_step") - 1); // 결과화면에서 1스텝이 작은 관계로

callback.activity.matchItems.add(item);
} else if (rs == 0 && r_all == 1) {
    // 가상 커플링 생성 (회원 상태 1, 0, 10 만 대상)
if ((partnerStatus == 1) || partnerStatus == 0 || partnerStatus == 10) {
    // Only partners with member_status 1, 0 or 10 get here. o is the current user, and its pf_help
    // sets the odds below.
    ParseObject o = ParseUser.getCurrentUser();

    // 14일 이상 미접속 확인
Date sessionDate = AppConfig.getInstance().getSessionStart();
// The cutoff is 14 days before session start. With a session starting on day 20 the cutoff is day
// 6, so a partner last updated on day 5 qualifies.
Calendar cal = Calendar.getInstance();
cal.setTime(sessionDate);
cal.add(Calendar.DATE, -14);
Date weekOldDate = cal.getTime();

Date weekLoginDate = partnerUser.getUpdatedAt();
if(weekLoginDate.before(weekOldDate)) {

    // Only the first idle partner of a load (failCount 0) gets a chance, and only while
    // Fail_Make_Number is still 0. Both random outcomes write 1 or -1, so this branch cannot run
    // again while that value stays.
    if(callback.activity.failCount == 0) {
        SharedPreferences settings = callback.activity.getSharedPreferences("Fail_Make_Number", Context.MODE_PRIVATE);
        int failMakeNumber = settings.getInt("Fail_Make_Number", 0);
        if(failMakeNumber == 0) {
            int randomDivider;

            // pf_help 여부에 따라 생성 확률 결정
            int xpHelp = o.getInt("pf_help");
            if(xpHelp > 0) {
                randomDivider = 3; // 33%
            } else {
                randomDivider = 2; // 50%
            }

            // nextInt(3) gives 0 one time in three and nextInt(2) one time in two, so a current
            // user with pf_help above zero has a lower pairing chance.
            int pickOne = new Random().nextInt(randomDivider);
            if(pickOne == 0) {
                Activity safeActivity = callback.activity.activity;
                SharedPreferences.Editor editor_ = safeActivity.getSharedPreferences("Fail_Make_Number", Context.MODE_PRIVATE).edit();
                editor_.putInt("Fail_Make_Number", 1);
                editor_.commit();

                // A Handler built with no arguments binds to the calling thread's Looper.
                final Handler handler = new Handler();
                handler.postDelayed(new MatchPartnerRunnable(this, partnerUser), 200);

            } else {
                Activity safeActivity = callback.activity.activity;
                SharedPreferences.Editor editor_ = safeActivity.getSharedPreferences("Fail_Make_Number", Context.MODE_PRIVATE).edit();
                editor_.putInt("Fail_Make_Number", -1);
                editor_.commit();
            }
        }
    }
// Counting each idle partner closes the pairing chance for the rest of this load.
callback.activity.failCount++;
}
}
}
}
        // Only the response that brings the count to zero finishes the load.
        if(--callback.activity.pendingCount == 0) {
            callback.activity.sortResults(); // 결과 조작 정렬로직
            callback.activity.runOnUiThread(new AdapterRefreshRunnable(this)); // UI thread
            callback.activity.setLoading(false);
        }
    }
}
