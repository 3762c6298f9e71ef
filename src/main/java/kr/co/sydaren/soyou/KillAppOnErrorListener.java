/*
 * Dialog button for the general sign-in failure: it dismisses the dialog and then kills the
 * process; the constructor argument is ignored.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class KillAppOnErrorListener implements DialogInterface.OnClickListener
{
	KillAppOnErrorListener(LoginResultCallback parent) {}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();	
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
