package com.sybenia.gjjapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybenia.gjjapp.index.activity.WelcomeActivity;

/**
 * The start: the stand-in fund server up, the app pointed at it, WelcomeActivity launched as the
 * launcher would, the start-up requests run, and what the screen it lands on shows printed.
 * Run with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		waitUntil(() -> welcome.isFinishing() || shadowOf(welcome).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		if (next == null) {
			System.out.println("WelcomeActivity: " + dialogText());
			return;
		}
		Activity screen = Robolectric.buildActivity(loadClass(next), next).setup().get();
		waitUntil(() -> screen.findViewById(R.id.loading) == null || screen.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "");
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> loadClass(Intent intent) {
		try {
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
