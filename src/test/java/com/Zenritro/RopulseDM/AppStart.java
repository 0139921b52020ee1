/*
 * Launches whatever activity the manifest names as the launcher, on a 360 by 760 dp screen, clicks
 * the first child of the hub and records what is left showing. Bluetooth is enabled and a
 * FlushingDevice holding one record from two hours ago, 20 minutes long, is paired first, so any
 * screen that reaches the device picker has something to list. The picture is drawn in two passes:
 * the activity's decor view, then any dialog still showing, darkened behind and centred on top.
 * Each pass also prints its visible texts.
 */
package com.Zenritro.RopulseDM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import flushingdevice.FlushingDevice;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric the way the launcher does, with a paired flushing-device
 * stand-in, taps the first entry of the hub, prints the texts on screen and saves a picture of it
 * to target/start.png. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@Config(qualifiers = "w360dp-h760dp")
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With the adapter off, the download flow would first ask to switch Bluetooth on, as
		// DeviceTest shows.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		rpRecord record = new rpRecord();
		record.setStart(DateTime.now().minusHours(2));
		record.setEnd(record.getStart().plusMinutes(20));
		record.setLiter(600);
		record.setMaxliter(45);
		// pair() makes the device appear among the adapter's bonded devices, which is what
		// ConnectBT lists.
		new FlushingDevice("00:11:22:33:44:55", "Flushing device", DateTime.now(), Arrays.asList(record), false, 60).pair();

		// Resolving the launcher intent, instead of naming MainActivity, also checks the manifest
		// entry; Class.forName loads whichever class it names, hence the unchecked cast.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name), launch).setup().get();
		((ViewGroup) activity.findViewById(R.id.hub_protocols).getParent()).getChildAt(0).performClick();
		// The parent of the protocols button is the hub and its first child is clicked, whichever
		// entry that is; idling the main looper lets posted work, such as a declaration dialog,
		// run before drawing.
		ShadowLooper.idleMainLooper();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size as laid out by setup(), and ARGB_8888 keeps full
		// colour for the PNG.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		screen.draw(canvas);
		printTexts(screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// A translucent black wash over the screen makes the dialog stand out from what lies
			// behind it.
			canvas.drawColor(0x99000000);
			// Translating by half the size difference centres the dialog; for example, a 300 px
			// wide window on a 360 px screen starts at x = 30.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			printTexts(window);
		}
		// The relative path resolves against the working directory, and the target directory must
		// already exist, because FileOutputStream does not create it.
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the screen: target/start.png");
	}

	private static void printTexts(View view) {
		// A subtree that is not VISIBLE is skipped whole, so the text of hidden or gone views
		// never prints; TextViews with empty text print nothing, but groups are still walked.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
