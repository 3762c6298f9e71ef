/*
 * Handles a query for subscription rows and decides how login continues. AppConfig.rootObject is
 * cleared, then set to the first returned row, whose force_value sets the branch. A value of 1
 * enables gender limits while expire_date is after currentDate; otherwise it installs a new
 * SubscriptionManager. A value of 2 disables the limits, and both of these values route right
 * away. Other values and an empty result install a SubscriptionManager and post a delayed start
 * task. A query error shows a dialog that kills the process.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

class SubscriptionCheckCallback implements FindCallback<ParseObject>
{
	final LoungeSessionController loginManager;
	/**
	 * This is the reference time for the expiry check, supplied by the caller rather than read
	 * from the clock here.
	 */
	final Date        currentDate;
	final String      username;

	SubscriptionCheckCallback(LoungeSessionController manager, Date date, String user)
	{
		loginManager = manager;
		currentDate  = date;
		username     = user;
	}

	@Override
	public void done(List<ParseObject> parseObjects, ParseException error)
	{
		if (error == null)
		{
			AppConfig.getInstance();
			// Reset before the rows are inspected, so an empty result leaves it null instead of a
			// previous row.
			AppConfig.rootObject = null;
			int count = parseObjects.size();
			boolean shouldStart = false;
			int delay = 600;
			
			if (count > 0)
			{
				AppConfig.getInstance();
				// Only the first row is used; any further rows are ignored.
				AppConfig.rootObject = parseObjects.get(0);
				AppConfig.getInstance();
				int value = (AppConfig.rootObject).getInt("force_value");
				
				if (value == 1)
				{
					Date expireDate    = null;
					
					// When getDate throws, expireDate stays null, which is handled as expired.
					try
					{
						AppConfig.getInstance();
						expireDate = (AppConfig.rootObject).getDate("expire_date");
					}
					catch (Exception e)
					{
						
					}

					if (expireDate != null)
					{
						Calendar currentCalendar = Calendar.getInstance();
						currentCalendar.setTime(currentDate);
						
						Calendar expireCalendar = Calendar.getInstance();
						expireCalendar.setTime(expireDate);

						// 만료일이 기준 시각보다 이후인 경우.
						if (expireCalendar.after(currentCalendar))
						{
							shouldStart = true;
						}
					}

					if (shouldStart)
					{
						AppConfig.getInstance().setGenderLimits(true);
					}
					else
					{
						AppConfig.getInstance();
						AppConfig.cacheHelper = new SubscriptionManager();
						AppConfig.getInstance();
						AppConfig.cacheHelper.initialize(loginManager.activity, loginManager.context);
					}

					// Values 1 and 2 route immediately and skip the delayed start below.
					loginManager.fetchUserThenRoute(username);
					return;
				}
				else if (value == 2)
				{
					AppConfig.getInstance().setGenderLimits(false);
					loginManager.fetchUserThenRoute(username);
					return;
				}
				else
				{
					try
					{
						AppConfig.getInstance();
						AppConfig.cacheHelper = new SubscriptionManager();
						AppConfig.getInstance();
						AppConfig.cacheHelper.initialize(loginManager.activity, loginManager.context);
						
						// This is set only if initialize did not throw; after a throw, the
						// dialog's RetryOnClickListener is the only way forward.
						shouldStart = true;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						String alertString = String.format("월간패키지 구독 판단을 하는 도중 오류가 발생하였습니다.\n\n만약 월간패키지를 구독 중 이시라면\n이 오류 메시지를 스크린샷 하신 후에 support@helpdesk.example으로 보내주세요.\n\n%s", e.getMessage());
						AlertDialog.Builder builder = new AlertDialog.Builder(loginManager.activity);
						builder.setPositiveButton("확인", new RetryOnClickListener(this));
						builder.setCancelable(false);
						builder.setTitle("알림");
						builder.setMessage(alertString);
						AppConfig.getInstance().showDialogSafely(loginManager.activity, builder);
					}
					
					if (shouldStart != true)
					{
						return;
					}
				}
			}
			else
			{
				// 구독 정보가 없는 경우.
				AppConfig.getInstance();
				AppConfig.cacheHelper = new SubscriptionManager();
				AppConfig.getInstance();
				AppConfig.cacheHelper.initialize(loginManager.activity, loginManager.context);
				
				shouldStart = true;
			}
			
			if (shouldStart)
			{
				// When needsDailyReset is true the task waits 600 ms, otherwise 100 ms; the
				// initial 600 matters only when nothing is posted.
				if (loginManager.needsDailyReset())
				{
					delay = 600;
				}
				else
				{
					delay = 100;
				}
				
				Runnable startTask;
				// A positive count here means force_value was neither 1 nor 2; zero means no rows.
				// The chosen task is then posted on a Handler with the delay.
				if (count > 0)
				{
					startTask = new DelayedStartTask(this);
				}
				else
				{
					startTask = new DelayedNewTrialTask(this);
				}
				
				// 시작한다.
				new Handler().postDelayed(startTask, delay);
			}
		}
		else
		{
			AlertDialog.Builder   builder = new AlertDialog.Builder(loginManager.activity);
			
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
					dialog.dismiss();	
					android.os.Process.killProcess(android.os.Process.myPid());
			    }
			});
			builder.setCancelable(false);
			builder.setTitle("알림");
			builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요. (e276371)");
			AppConfig.getInstance().showDialogSafely(loginManager.activity, builder);
		}
	}

}
