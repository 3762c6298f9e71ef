/*
 * Runnable that SubscriptionCheckCallback posts when no subscription row came back; it runs
 * fetchUserThenRoute for that callback's username.
 */
package kr.co.sydaren.soyou;

class DelayedNewTrialTask implements Runnable
{
    final SubscriptionCheckCallback parent;

    DelayedNewTrialTask(SubscriptionCheckCallback parent)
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
