/*
 * Lets the logged-in user report the user that AppConfig.getTargetUser() returns: onCreate loads
 * that user or closes the screen, the reason button fills reason from REASONS, and the report
 * button checks both inputs, asks for confirmation and then calls saveReport. saveReport makes two
 * chained background requests: a query for an earlier report by the same pair, then a save. The
 * report button stays disabled from the start of saveReport until a server error re-enables it,
 * while a duplicate or a completed report shows a dialog whose OK closes the screen.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

/**
 * Report screen opened from View_UserProfileActivity. The reported user comes from
 * AppConfig.getTargetUser(). One row in the class named by AppConfig.hint is saved per reporter and
 * target, with the fields View_UserProfileActivity reads back: reporter_name, target_name, reason,
 * detail.
 */
public class View_UserReportActivity extends Activity implements View.OnClickListener {

	/**
	 * Set to this in onCreate, so the Parse callbacks, where this is the anonymous class, still
	 * have the activity for their toasts and dialogs.
	 */
	private Activity    hostActivity;
	Button              backButton, reportButton, reasonButton;
	TextView            targetLabel;
	EditText            detailEdit;
	ParseUser           targetUser;
	/**
	 * Stays null until an item is picked from the list, and onClick refuses to report while it is
	 * null.
	 */
	String              reason = null;

	/**
	 * The picker shows this array, so the position of the tapped item is also its index here.
	 */
	static final String[] REASONS = { "욕설 및 비방", "음란성 내용", "허위 프로필 (사진 도용 등)", "광고 및 금전 요구", "기타" };


	/**
	 * The dialog can't be dismissed with back or outside taps, so the OK button runs; finishAfter
	 * true closes the screen there, and false keeps the user on the form.
	 */
	public void showMessage(String title, String message, final boolean finishAfter)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton )
			{
				dialog.dismiss();
				if( finishAfter ) finish();
			}
		});
		builder.setCancelable( false );
		builder.setTitle( title );
		builder.setMessage( message );
		AppConfig.getInstance().showDialogSafely(hostActivity, builder);
	}


	/**
	 * Looks for an earlier report by the same reporter on the same target first; a second one is
	 * refused with what the first one said. Otherwise the new row is saved.
	 */
	public void saveReport()
	{
		// Stops a second tap from starting a second query while this one runs.
		reportButton.setEnabled( false );

		// A user must be logged in here, since the reporter's username comes from the current
		// session.
		final String reporterName = ParseUser.getCurrentUser().getUsername();
		final String targetName = targetUser.getUsername();
		final String detail = detailEdit.getText().toString().trim();

		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().hint);
		query.whereEqualTo("reporter_name", reporterName);
		query.whereEqualTo("target_name", targetName);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> scoreList, ParseException e) {
				// On a failed query nothing is saved; the button is enabled again so the user can
				// retry.
				if (e != null) {
					reportButton.setEnabled( true );
					Toast.makeText( hostActivity, "서버연결 실패", Toast.LENGTH_SHORT).show();
					return;
				}

				// Any earlier row by this pair blocks the save; the first row's reason and detail
				// are shown, and OK closes the screen with the button still disabled.
				if (scoreList != null && scoreList.size() > 0) {
					ParseObject object = scoreList.get(0);
					String message = String.format("%s 회원은 이미 신고처리 되었습니다.\n\n신고사유: %s\n신고내용: %s\n", targetName, object.getString("reason"), object.getString("detail"));
					showMessage("확인", message, true);
					return;
				}

				ParseObject report = new ParseObject(AppConfig.getInstance().hint);
				report.put("reporter_name", reporterName);
				report.put("target_name", targetName);
				report.put("reason", reason);
				report.put("detail", detail);
				report.saveInBackground(new SaveCallback() {
					public void done(ParseException saveE) {
						// Success closes the screen once OK is pressed; a failed save re-enables
						// the button as the query failure does.
						if (saveE == null) {
							showMessage("신고완료", String.format("%s 회원에 대한 신고가 접수되었습니다.", targetName), true);
						} else {
							reportButton.setEnabled( true );
							Toast.makeText( hostActivity, "서버연결 실패", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if( id == R.id.ctrl_spinner_btn_Reason )
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, REASONS);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("신고사유를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the list position, so tapping the third item gives REASONS[2], "허위
					// 프로필 (사진 도용 등)", which also becomes the button's label.
					reason = REASONS[which];
					reasonButton.setText(reason);
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if( id == R.id.ctrl_btn_report )
		{
			// The reason is checked before the detail, and a detail of only spaces counts as empty
			// because it is trimmed.
			if( reason == null ) {
				showMessage("미입력", "신고사유를 선택해주세요.", false);
				return;
			}
			if( detailEdit.getText().toString().trim().length() == 0 ) {
				showMessage("미입력", "신고내용을 입력해주세요.", false);
				return;
			}

			// saveReport runs only from the confirm button; cancelling leaves reason and the typed
			// detail as they were.
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setPositiveButton("신고하기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton )
				{
					dialog.dismiss();
					saveReport();
				}
			}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton )
				{
					dialog.dismiss();
				}
			} );

			builder.setTitle("신고");
			builder.setMessage(String.format( "%s 회원을 신고 하시겠습니까?", targetUser.getUsername() ) );
			AppConfig.getInstance().showDialogSafely(hostActivity, builder);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.activity_view_user_report_main);
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

		hostActivity = this;

		backButton = (Button)findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// View_UserProfileActivity sets the reported user just before starting this screen.
		targetUser = AppConfig.getInstance().getTargetUser();
		// Without a target user the screen closes before any listener other than back is set.
		if( targetUser == null ) {
			finish();
			return;
		}

		targetLabel = (TextView)findViewById( R.id.ctrl_lb_nickname );
		targetLabel.setText( String.format( "신고대상: %s", targetUser.getUsername() ) );

		reasonButton = (Button)findViewById( R.id.ctrl_spinner_btn_Reason );
		reasonButton.setOnClickListener( this );

		detailEdit = (EditText)findViewById( R.id.ctrl_edit_detail );

		reportButton = (Button)findViewById( R.id.ctrl_btn_report );
		reportButton.setOnClickListener( this );
	}
}
