/*
 * Checks the plain first start: with no saved login, MainActivity's startup chain against the
 * local server starts View_LoginStartActivity and finishes itself, and that screen can then be
 * built from the started intent.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestCase {
	/** Application.onCreate and MainActivity's startup chain run against the local server. */
	@Test
	public void firstRunWithoutSavedLoginReachesLoginStart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = waitForStarted(main);
		assertEquals(View_LoginStartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Activity screen = Robolectric.buildActivity(View_LoginStartActivity.class, next).setup().get();
		System.out.println("Screen reached: " + screen.getClass().getSimpleName());
	}
}
