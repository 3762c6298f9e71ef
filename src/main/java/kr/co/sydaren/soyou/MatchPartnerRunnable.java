/*
 * Task run 200 ms after it is posted, which asks the result activity to pair the stored match
 * object with the given partner user.
 */
package kr.co.sydaren.soyou;

import com.parse.ParseUser;

class MatchPartnerRunnable implements Runnable {
    final MatchUserCallback userCallback;
final ParseUser partnerUser;

    MatchPartnerRunnable(MatchUserCallback userCallback, ParseUser partnerUser) {
        this.userCallback = userCallback;
        this.partnerUser = partnerUser;
    }

@Override
public void run() { userCallback.callback.activity.matchPartner(userCallback.matchObject, partnerUser); }
}
