/*
 * Button for the wrong-password dialog: it dismisses the dialog and opens the login screen through
 * the controller, reached via two parent links.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class RetryLoginOnClickListener implements DialogInterface.OnClickListener
{
	final LoginResultCallback parent;

	RetryLoginOnClickListener(LoginResultCallback parent)
	{
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		this.parent.parent.loginManager.goToLoginScreen();	
	}
}
