/*
 * Last step of the sign-up chain: once the member record is saved, it stores that record's object
 * id on the user under lounge_counter_id and saves the user with no callback.
 */
package kr.co.sydaren.soyou;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

class LoungeCounterSaveCallback implements SaveCallback {

	final MemberRecordSaveCallback memberRecord;
	final ParseObject object;

	LoungeCounterSaveCallback(MemberRecordSaveCallback memberRecordSaveCallback, ParseObject userRecord) {
		memberRecord = memberRecordSaveCallback;
		object = userRecord;
	}

	/**
	 * Runs only when the record save succeeded; a failed save is logged.
	 */
	public void done(ParseException e) {
		if (e != null) {
			Log.e("LoungeCounterSaveCallback", "Member record save failed", e);
			return;
		}
		// The record's object id exists only after its save succeeds, so the link is written here
		// and not in MemberRecordSaveCallback.
		memberRecord.photoFields.secondCallback.user.put("lounge_counter_id", object.getObjectId());
		memberRecord.photoFields.secondCallback.user.saveInBackground();
	}
}
