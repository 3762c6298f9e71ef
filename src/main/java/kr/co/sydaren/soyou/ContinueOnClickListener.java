package kr.co.sydaren.soyou;

import android.content.DialogInterface;

/**
 * Button for the server-busy alert. It opens the emergency server choice.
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
		this.parent.loginManager.showServerSegmentDialog();	
	}
}
