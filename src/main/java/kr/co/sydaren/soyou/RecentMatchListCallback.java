/*
 * Handles the male result query. On success it marks the result cache flag and starts a fresh
 * matchItems list. For each match it fetches the partner named by target_nickname and hands the
 * answer to a MatchUserCallback, which finishes the load when the count reaches zero. With no
 * matches it sorts, redraws and stops loading at once. A failure only shows a toast and ends
 * loading.
 */
package kr.co.sydaren.soyou;

import android.os.Handler;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class RecentMatchListCallback implements FindCallback<ParseObject> {
    final View_ResultActivity activity;

    RecentMatchListCallback(View_ResultActivity res) {
        this.activity = res;
    }

    @Override
    public void done(List<ParseObject> matchListResponse, ParseException e) {
        if (e == null) {
    // 네트워크 성공 - 캐시처리
            AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "3", true, activity.activity);
            activity.matchItems = new ArrayList<HashMap<String, Object>>();
    
            if (matchListResponse.size() > 0) {
                // The count is set before any partner query starts, so an early answer cannot
                // drive it to zero while others are still pending.
                activity.pendingCount = matchListResponse.size();
    // Resetting this per load lets the one-time pairing chance apply to the first idle partner of
    // this load.
    activity.failCount = 0;
    for (final ParseObject matchObject : matchListResponse) {
    // Get User Data From Match
    // LOAD USER DATA //
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.selectKeys(Arrays.asList(
                    		"username",
                    		"imgFile1", "imgFile2", "imgFile3",
                    		"member_status",
                    		"user_total_login", 
                    		"pf_help",
                    		"pf_myintro",
                    		"pf_wonder",
                    		"pf_age",
                    		"pf_job",
                    		"pf_height",
                    		"pf_blood",
                    		"pf_city",
                    		"pf_city_detail",
                    		"xp_cat",
                    		"xp_dog",                            		
                    		"xp_love",
                    		"xp_friend",
                    		"xp_flower",
                    		"xp_luck",
                    		"xp_sun",                            		
                    		"xp_lake",
                    		"InstallationId")
                    		);
                    query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                    // getTimeoutSeconds is converted to milliseconds here.
                    query.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds() * 1000);
                    query.whereEqualTo("username", matchObject.get("target_nickname"));
    // 매칭 대상에 대한 정보취득
                    query.getFirstInBackground(new MatchUserCallback(this, matchObject)); // End.Callback
} // End.For
            } else {
    activity.sortResults();
                activity.runOnUiThread(new ListRefreshRunnable(this));
activity.setLoading(false);
            }

            // The refresh button appears 1.2 seconds later on both paths, even while partner
            // lookups may still be running.
            new Handler().postDelayed(new ShowRefreshButtonRunnable(this), 1200);
        } else {
    Toast.makeText(activity, "결과 데이터 로딩 실패. (code_02)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.", Toast.LENGTH_SHORT).show();
    activity.setLoading(false);
} // End.Done
}
}
