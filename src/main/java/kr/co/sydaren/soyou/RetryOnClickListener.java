/*
 * Button for the subscription-check error dialog; it dismisses the dialog and continues with
 * fetchUserThenRoute for the callback's username.
 */
package kr.co.sydaren.soyou;

import android.content.DialogInterface;

class RetryOnClickListener implements DialogInterface.OnClickListener
{
	final SubscriptionCheckCallback parent;

	RetryOnClickListener(SubscriptionCheckCallback parent)
	{
		super();
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();	
		this.parent.loginManager.fetchUserThenRoute(this.parent.username);
	}
}
