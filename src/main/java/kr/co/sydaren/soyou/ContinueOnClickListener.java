package kr.co.sydaren.soyou;

import android.content.DialogInterface;

/**
 * Button for the server-busy alert. It continues into the app instead of stopping.
 */
class ContinueOnClickListener implements DialogInterface.OnClickListener
{
	final LoginCheckCallback parent;

	ContinueOnClickListener(LoginCheckCallback parent)
	{
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		this.parent.loginManager.proceedToApp();	
	}
}
