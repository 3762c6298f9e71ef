/*
 * Branches on the sign-in outcome. Parse reports wrong credentials as OBJECT_NOT_FOUND, which
 * leads to a recheck-password dialog and an immediate logout. The four session-related codes show
 * a dialog that kills the process, log out of Parse and hide loading. Every other code shows a
 * server-busy dialog whose button also kills the process.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Handles the sign-in result. Success goes on to store verification with the password's hash,
 * which is what the login chain saves.
 */
class LoginResultCallback implements LogInCallback
{
	final LoginCheckCallback parent;

	LoginResultCallback(LoginCheckCallback parent)
	{
		super();
		this.parent = parent;
	}

	@Override
	public void done(ParseUser user, ParseException e)
	{
		if (e == null)
		{
			// hashPassword receives the plain password and the signed-in user's objectId, and its
			// result is passed to verifyStoreAndLogin.
			this.parent.loginManager.verifyStoreAndLogin(LoungeSessionController.hashPassword(this.parent.password, user.getObjectId()));
		}
		else
		{
			if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.loginManager.context);
				
				builder.setPositiveButton("확인", new RetryLoginOnClickListener(this));
				builder.setCancelable(false);
				builder.setTitle("확인");
				builder.setMessage("비밀번호를 다시 확인해 주세요.");
				AppConfig.getInstance().showDialogSafely(this.parent.loginManager.activity, builder);
				
				// Logout runs as soon as the dialog is shown; the button then only returns to the
				// login screen.
				this.parent.loginManager.logout();	
			}
			else if (   (e.getCode() == ParseException.DUPLICATE_VALUE)
					  || (e.getCode() == ParseException.INVALID_LINKED_SESSION)
					  || (e.getCode() == ParseException.INVALID_SESSION_TOKEN)
					  || (e.getCode() == ParseException.SESSION_MISSING)
					 )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.loginManager.context);
				
				builder.setPositiveButton("확인", new KillAppOnClickListener(this));
				builder.setCancelable(false);
				builder.setTitle("확인");
				builder.setMessage("현재 로그인 세션에 문제가 있습니다.\n\n 지속적으로 로그인이 안될시에는 어플을 지웠다가 다시 설치해주시기 바랍니다.\n(code_04)");
				AppConfig.getInstance().showDialogSafely(this.parent.loginManager.activity, builder);
				
				// Any exception from logOut is ignored, so the loading indicator is still hidden
				// afterwards.
				try
				{
					ParseUser.logOut();
				}
				catch (Exception e4)
				{
					
				}
				
				this.parent.loginManager.setLoadingVisible(false);
			}
			else
			{
                AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.loginManager.context);
                builder.setPositiveButton("확인", new KillAppOnErrorListener(this));
                builder.setCancelable(false);
                builder.setTitle("확인");
                builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_02)");
    			AppConfig.getInstance().showDialogSafely(this.parent.loginManager.activity, builder);
				
				this.parent.loginManager.setLoadingVisible(false);
			}
		}
	}

}
