/*
 * Runnable that SubscriptionCheckCallback posts after a subscription row was found; it runs
 * fetchUserThenRoute with that callback's username.
 */
package kr.co.sydaren.soyou;

class DelayedStartTask implements Runnable
{
	final SubscriptionCheckCallback parent;

	DelayedStartTask(SubscriptionCheckCallback parent)
	{
		super();
		this.parent = parent;
	}

	@Override
    public void run()
    {
		this.parent.loginManager.fetchUserThenRoute(this.parent.username);
	}
}
