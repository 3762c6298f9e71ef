package kr.co.sydaren.soyou;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * Stores the new member record's objectId on the user as lounge_counter_id.
 */
class LoungeCounterSaveCallback implements SaveCallback {

	final MemberRecordSaveCallback memberRecord;
	final ParseObject object;

	LoungeCounterSaveCallback(MemberRecordSaveCallback memberRecordSaveCallback, ParseObject userRecord) {
		memberRecord = memberRecordSaveCallback;
		object = userRecord;
	}

	/**
	 * Runs whether or not the record save succeeded, since e is not checked.
	 */
	public void done(ParseException e) {
		
		memberRecord.photoFields.secondCallback.user.put("lounge_counter_id", object.getObjectId());
		memberRecord.photoFields.secondCallback.user.saveInBackground();
	}
}
