/*
 * Handles the result of fetching a ParseUser and either signs that user in or shows a
 * non-cancelable dialog. A found user leads to logInInBackground with a LoginResultCallback that
 * keeps this object as parent, which gives it the controller and the password. A null user and an
 * OBJECT_NOT_FOUND error both show the not-found message and call logout. The four session-related
 * codes show a dialog whose button kills the process. Any other error shows a server-busy dialog
 * whose button opens the server choice.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

class LoginCheckCallback implements GetCallback<ParseUser>
{
	/**
	 * Shared with LoginResultCallback and the dialog listeners through their parent link; supplies
	 * context, activity, loading state and navigation.
	 */
	final LoungeSessionController loginManager;
	/**
	 * Held for the sign-in call and later hashed by LoginResultCallback after a successful
	 * sign-in.
	 */
	final String       password;

	LoginCheckCallback(LoungeSessionController manager, String pw)
	{
		loginManager = manager;
		password     = pw;
	}

	@Override
	public void done(ParseUser user, ParseException e)
	{
		if (e == null)
		{
			// 이메일이 없는 경우가 있을 수 있다.
			if (user != null)
			{
				// Signs in with the fetched user's username, not with the value the lookup was
				// made by.
				ParseUser.logInInBackground(user.getUsername(), this.password, new LoginResultCallback(this));
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(loginManager.context);
				
				builder.setPositiveButton("확인", new RetryUserListener(this));
				// The dialog is non-cancelable, so it closes only through its button, which
				// returns to the login screen.
				builder.setCancelable(false);
				builder.setTitle("확인");
				builder.setMessage("존재하지 않는 이메일 (아이디) 입니다.\n회원가입 이후 서비스를 이용해주세요.\n\n(탈퇴를 하신 회원의 경우 재가입을 하신 후 이용해주세요.)");
				AppConfig.getInstance().showDialogSafely(loginManager.activity, builder);
				
				// Logout runs as soon as the dialog is shown, not when its button is pressed.
				loginManager.logout();			
				return;
			}
		}
		else
		{
			// OBJECT_NOT_FOUND skips this block and reaches the not-found dialog at the end, the
			// same outcome as a null user.
			if (e.getCode() != ParseException.OBJECT_NOT_FOUND)
			{
				if (   (e.getCode() == ParseException.DUPLICATE_VALUE)
					|| (e.getCode() == ParseException.INVALID_LINKED_SESSION)
					|| (e.getCode() == ParseException.INVALID_SESSION_TOKEN)
					|| (e.getCode() == ParseException.SESSION_MISSING)
					)
				{
	                AlertDialog.Builder builder = new AlertDialog.Builder(loginManager.context);
	                
	                builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
	    			{
	    			    public void onClick(DialogInterface dialog, int which)
	    			    {
	    					dialog.dismiss();	
	    					android.os.Process.killProcess(android.os.Process.myPid());
	    			    }
	    			});
	                builder.setCancelable(false);
	                builder.setTitle("확인");
	                builder.setMessage("현재 로그인 세션에 문제가 있습니다.\n\n 지속적으로 로그인이 안될시에는 어플을 지웠다가 다시 설치해주시기 바랍니다.\n(code_03)");
	                AppConfig.getInstance().showDialogSafely(loginManager.activity, builder);
	    			 				
	                // Any failure from logOut is swallowed, so the loading indicator is still
	                // hidden below.
	                try
	                {
	                	ParseUser.logOut();
	                }
	                catch (Exception e4)
	                {
	                	
	                }
	                
	                loginManager.setLoadingVisible(false);
					return;
				}	
				
				// For every other error code, the loading indicator is hidden before the
				// server-busy dialog is shown.
				loginManager.setLoadingVisible(false);
				
                AlertDialog.Builder builder = new AlertDialog.Builder(loginManager.context);
                
                builder.setPositiveButton("확인", new ContinueOnClickListener(this));
                builder.setCancelable(false);
                builder.setTitle("확인");
                builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n만약 30분 이상 접속이 안되시면 다음 안내에 따라 접속을 해보시기 바랍니다.\n\n1. 서버에 갑자기 문제가 생기는 경우를 대비하여 긴급서버를 준비해 두었습니다.\n긴급서버로 접속해 보세요.\n\n2. 긴급서버까지 접속이 안되시면 어플을 완전히 지우고 다시 설치해 보시기 바랍니다.");
    			AppConfig.getInstance().showDialogSafely(loginManager.activity, builder);
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(loginManager.context);
			
			builder.setPositiveButton("확인", new RetryNewUserListener(this));
			builder.setCancelable(false);
			builder.setTitle("확인");
			builder.setMessage("존재하지 않는 이메일 (아이디) 입니다.\n회원가입 이후 서비스를 이용해주세요.\n\n(탈퇴를 하신 회원의 경우 재가입을 하신 후 이용해주세요.)");
			AppConfig.getInstance().showDialogSafely(loginManager.activity, builder);

			loginManager.logout();			
			return;
		}
	}

}
