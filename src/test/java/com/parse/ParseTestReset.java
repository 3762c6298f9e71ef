package com.parse;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/** Test helper: forgets the Parse setup so that the next Application.onCreate initialises Parse again. */
public final class ParseTestReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}

	/** True when no Parse request, retry of a failed request or Parse background task is running or waiting. */
	public static boolean idle() {
		return idle(ParseRequest.NETWORK_EXECUTOR) && idle(ParseExecutors.scheduled()) && idle(Task.BACKGROUND_EXECUTOR);
	}

	private static boolean idle(Executor executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}
}
