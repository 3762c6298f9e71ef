package com.parse;

/** Test helper: forgets the Parse setup so that the next Application.onCreate initialises Parse again. */
public final class ParseTestReset {
	public static void reset() {
		Parse.eventuallyQueue = null;
		ParseCorePlugins.getInstance().reset();
		ParsePlugins.reset();
	}
}
