/*
 * Button for the not-found dialog shown when the user lookup returns null; it dismisses the dialog
 * and opens the login screen.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class RetryUserListener implements DialogInterface.OnClickListener
{
	final LoginCheckCallback parent;

	RetryUserListener(LoginCheckCallback parent)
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
