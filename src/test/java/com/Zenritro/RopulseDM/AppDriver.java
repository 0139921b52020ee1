package com.Zenritro.RopulseDM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app the way a user does: from the launcher, through menus, dialogs and results. */
class AppDriver {

	/** Starts the launcher, taps a hub entry, accepts the declaration and starts what it opened. */
	static <T extends Activity> T openFromHub(int entry, Class<T> expected) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(entry).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog declaration = (AlertDialog) ShadowDialog.getLatestDialog();
		if (declaration != null && declaration.isShowing())
			click(declaration, DialogInterface.BUTTON_POSITIVE);
		return started(main, expected);
	}

	/** Starts the activity that the given one asked for last. */
	static <T extends Activity> T started(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void clickItem(AlertDialog dialog, int index) {
		shadowOf(dialog).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds; the app's worker threads go on meanwhile. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** The dialog's message, or the text of the view it shows instead. */
	static String message(AlertDialog dialog) {
		TextView text = (TextView) dialog.findViewById(android.R.id.message);
		if (text == null || !text.isShown())
			text = find(dialog.findViewById(android.R.id.custom), TextView.class);
		return text.getText().toString();
	}

	static <T extends View> T find(View view, Class<T> kind) {
		if (kind.isInstance(view))
			return kind.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), kind);
				if (found != null)
					return found;
			}
		return null;
	}
}
