/*
 * Checks that the protocols button on the hub shows a declaration dialog first and starts the log
 * list only after that dialog is accepted.
 */
package com.Zenritro.RopulseDM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void acceptingTheDeclarationOpensTheProtocols() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.hub_protocols).performClick();

		AlertDialog declaration = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(declaration.isShowing());
		// Nothing is started while the declaration is showing.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		declaration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idled so the work posted by the accept button has run before the test checks the started
		// activity.
		ShadowLooper.idleMainLooper();
		assertEquals(LogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
