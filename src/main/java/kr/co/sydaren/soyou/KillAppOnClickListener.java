/*
 * Dialog button that dismisses the dialog and then kills the current process; the
 * LoginResultCallback argument is ignored.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class KillAppOnClickListener implements DialogInterface.OnClickListener
{
	KillAppOnClickListener(LoginResultCallback parent) {}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();	
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
