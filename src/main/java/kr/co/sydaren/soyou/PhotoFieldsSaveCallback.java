/*
 * Runs after the second photo upload. On success it puts both uploaded files on the user as
 * imgFile1 and imgFile2 and saves the user, continuing in MemberRecordSaveCallback. On failure it
 * shows an error dialog, hides progress and prints the message.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

class PhotoFieldsSaveCallback implements SaveCallback {

	final SecondPhotoUploadCallback secondCallback;

	/**
	 * The second photo just uploaded; the first one comes from secondCallback.
	 */
	final ParseFile photo2File;

	PhotoFieldsSaveCallback(
			SecondPhotoUploadCallback secondPhotoUploadCallback, ParseFile image2) {
		secondCallback = secondPhotoUploadCallback;
		photo2File = image2;
	}

	public void done(ParseException e) {
		if (e == null) {
			secondCallback.user.put("imgFile1", secondCallback.photo1File);
			secondCallback.user.put("imgFile2", photo2File);
			secondCallback.user.saveInBackground(new MemberRecordSaveCallback(
							this));
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(secondCallback.firstCallback.owner.context);
            dialog.setPositiveButton("확인", new DismissDialogListener(this));
		    dialog.setTitle("에러");
		    dialog.setMessage("가입실패 (사진등록 실패_e03)");
		    AppConfig.getInstance().showDialogSafely(secondCallback.firstCallback.owner.activity, dialog);
		    secondCallback.firstCallback.owner.showProgress(false);
			System.out.println(e.getMessage());
		}
	}
}
