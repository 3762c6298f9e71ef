/*
 * Button for the not-found dialog shown on an OBJECT_NOT_FOUND lookup error; it dismisses the
 * dialog and opens the login screen.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class RetryNewUserListener implements DialogInterface.OnClickListener
{
	final LoginCheckCallback parent;

	RetryNewUserListener(LoginCheckCallback parent)
	{
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		this.parent.loginManager.goToLoginScreen();	
	}
}
