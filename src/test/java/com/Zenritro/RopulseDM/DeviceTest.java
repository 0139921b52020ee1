/*
 * Robolectric tests that drive the records library, downloads, deletion and the live view end to
 * end against a FlushingDevice paired with the shadow Bluetooth adapter. Records get in either
 * directly through RecordsDataSource or by way of the device. Each test opens its screen from the
 * hub through AppDriver, then idles the main looper while the connection's worker thread talks to
 * the device. The helpers build records, pair the device and work the ConnectBT picker by hand,
 * because Robolectric only records activities started for a result and does not run them.
 */
package com.Zenritro.RopulseDM;

import static com.Zenritro.RopulseDM.AppDriver.click;
import static com.Zenritro.RopulseDM.AppDriver.dialog;
import static com.Zenritro.RopulseDM.AppDriver.message;
import static com.Zenritro.RopulseDM.AppDriver.menu;
import static com.Zenritro.RopulseDM.AppDriver.openFromHub;
import static com.Zenritro.RopulseDM.AppDriver.started;
import static com.Zenritro.RopulseDM.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import flushingdevice.FlushingDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	BluetoothAdapter adapter;

	/**
	 * Runs before each test, so Bluetooth starts out on; the tests that need it off switch it off
	 * themselves.
	 */
	@Before
	public void bluetooth() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/**
	 * Every record starts at 08:00 on the given day of one fixed month, so the day sets the order.
	 * maxliter is litres per minute by integer division: 300 l over 20 minutes gives 15. typ
	 * cycles from 0 to 3 with the day.
	 */
	static rpRecord record(int day, int minutes, int liter, String device) {
		rpRecord record = new rpRecord();
		record.setStart(new DateTime(2026, 11, day, 8, 0));
		record.setEnd(record.getStart().plusMinutes(minutes));
		record.setLiter(liter);
		record.setMaxliter(liter / minutes);
		record.setTyp(day % 4);
		record.setSrnr(device);
		return record;
	}

	/**
	 * The device is named Unit 7 and paired so that ConnectBT lists it; clock is the device's own
	 * time, and busy makes it refuse downloads, as aBusyDeviceSaysSo checks.
	 */
	static FlushingDevice device(DateTime clock, boolean busy, rpRecord... records) throws Exception {
		FlushingDevice device = new FlushingDevice("00:11:22:33:44:55", "Unit 7", clock, Arrays.asList(records), busy, 30, 60);
		device.pair();
		return device;
	}

	/** Picks the paired device in the device picker that the activity opened. */
	static void pickDevice(Activity from) {
		// The picker is built from the recorded intent and its first row is tapped. The row starts
		// with the device name because ConnectBT shows the name, a newline, then the address. The
		// picker's result is then delivered back to the asking activity by hand.
		IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		ConnectBT picker = Robolectric.buildActivity(ConnectBT.class, asked.intent).setup().get();
		ListView devices = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((String) devices.getItemAtPosition(0)).startsWith("Unit 7"));
		devices.performItemClick(null, 0, 0);
		shadowOf(from).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/**
	 * displayedRecs mixes DateTime month headers with rpRecord rows; only the records are kept, in
	 * display order.
	 */
	static List<rpRecord> shown(SyncActivity sync) {
		List<rpRecord> records = new ArrayList<rpRecord>();
		for (Object row : sync.displayedRecs)
			if (row instanceof rpRecord)
				records.add((rpRecord) row);
		return records;
	}

	/**
	 * This assumes Bluetooth is on, so the menu item goes straight to the picker.
	 */
	static void download(SyncActivity sync) throws Exception {
		menu(sync, R.id.action_download);
		pickDevice(sync);
	}

	/** Download with Bluetooth off: the app asks to switch it on, then opens the device picker. */
	void downloadSwitchingBluetoothOn(SyncActivity sync) {
		// With the adapter off, the download asks for ACTION_REQUEST_ENABLE first. The adapter is
		// switched on before the OK result arrives, so the activity's next step finds Bluetooth
		// ready and opens the picker.
		shadowOf(adapter).setEnabled(false);
		menu(sync, R.id.action_download);
		Intent enable = shadowOf(sync).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(sync).receiveResult(enable, Activity.RESULT_OK, null);
		pickDevice(sync);
	}

	/**
	 * Three saved records span two months and two devices. The list should hold five rows: a
	 * header, the day-3 and day-1 records, a header, then the older record. The newer month comes
	 * first, and within it the newer day. The end column holds the duration, 00:10:00 for an 08:00
	 * to 08:10 record, not the clock time. Navigation item 0 shows all three records and item 2
	 * shows only the Unit 9 one.
	 */
	@Test
	public void theLibraryShowsRecordsUnderMonthsFilteredByDevice() {
		RecordsDataSource db = new RecordsDataSource(Robolectric.setupActivity(Activity.class));
		db.open();
		db.saveRecord(record(3, 10, 200, "Unit 7"));
		db.saveRecord(record(1, 10, 100, "Unit 9"));
		rpRecord october = record(1, 10, 50, "Unit 7");
		october.setStart(october.getStart().minusMonths(1));
		db.saveRecord(october);
		SyncActivity sync = openFromHub(R.id.hub_records, SyncActivity.class);
		ShadowLooper.idleMainLooper();
		assertEquals(5, sync.displayedRecs.size());
		assertTrue(sync.displayedRecs.get(0) instanceof DateTime && sync.displayedRecs.get(3) instanceof DateTime);
		ListView list = (ListView) sync.findViewById(R.id.libList);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("200", ((TextView) row.findViewById(R.id.ll_liter)).getText().toString());
		assertEquals("00:10:00", ((TextView) row.findViewById(R.id.ll_end)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.ll_checked).getVisibility());

		AppCompatActivity bar = sync;
		assertEquals(3, bar.getSupportActionBar().getNavigationItemCount());
		bar.getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals(1, shown(sync).size());
		assertEquals("Unit 9", shown(sync).get(0).getSrnr());
		bar.getSupportActionBar().setSelectedNavigationItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals(3, shown(sync).size());
	}

	/**
	 * The device holds two records. The first download, with Bluetooth off, must save both, the
	 * newest first (day 5, 120 l), and name the device in the toast and in ddaa's first item. A
	 * second download meets an already stored record, reports No new records and leaves the
	 * database at two.
	 */
	@Test
	public void aDownloadSavesTheNewRecordsUntilTheFirstKnownOne() throws Exception {
		device(DateTime.now(), false, record(2, 20, 300, null), record(5, 10, 120, null));
		SyncActivity sync = openFromHub(R.id.hub_records, SyncActivity.class);
		downloadSwitchingBluetoothOn(sync);
		waitFor(() -> shown(sync).size() == 2);
		assertEquals("Connected to Unit 7 (flushing device)", ShadowToast.getTextOfLatestToast());
		assertEquals("Unit 7", sync.ddaa.getItem(0));
		assertEquals(5, shown(sync).get(0).getStart().getDayOfMonth());
		assertEquals(120, shown(sync).get(0).getLiter());

		download(sync);
		waitFor(() -> dialog() != null && message(dialog()).equals("No new records"));
		assertEquals(2, sync.db.getAllRecords().size());
	}

	/**
	 * The device clock runs ten minutes behind. The prompt must quote the gap in whole minutes.
	 * Yes sends the set-time command, which carries the phone's current time, so afterwards the
	 * device clock is within a minute of the phone's, and the download goes on to the one record.
	 */
	@Test
	public void aClockOffByMoreThanThreeMinutesIsSetOnYes() throws Exception {
		FlushingDevice device = device(DateTime.now().minusMinutes(10), false, record(2, 20, 300, null));
		SyncActivity sync = openFromHub(R.id.hub_records, SyncActivity.class);
		download(sync);
		waitFor(() -> dialog() != null && message(dialog()).startsWith("The clock of the flushing device"));
		assertTrue(message(dialog()), message(dialog()).contains(" 10 minutes off"));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shown(sync).size() == 1);
		assertTrue(Math.abs(device.getClock().getMillis() - System.currentTimeMillis()) < 60000);
	}

	/**
	 * A busy device must end the download with the busy message and leave the list empty.
	 */
	@Test
	public void aBusyDeviceSaysSo() throws Exception {
		device(DateTime.now(), true, record(2, 20, 300, null));
		SyncActivity sync = openFromHub(R.id.hub_records, SyncActivity.class);
		download(sync);
		waitFor(() -> dialog() != null && message(dialog()).equals("The flushing device is busy. Try again later."));
		assertEquals(0, shown(sync).size());
	}

	/**
	 * Two records are stored locally and one on the device. The positive answer deletes locally,
	 * leaving one stored record and one row shown. The negative answer goes through the picker to
	 * the device, which reports that all its records were deleted and ends up with none.
	 */
	@Test
	public void recordsAreDeletedLocallyOrOnTheDevice() throws Exception {
		FlushingDevice device = device(DateTime.now(), false, record(2, 20, 300, null));
		RecordsDataSource db = new RecordsDataSource(Robolectric.setupActivity(Activity.class));
		db.open();
		db.saveRecord(record(3, 10, 200, "Unit 7"));
		db.saveRecord(record(4, 10, 100, "Unit 9"));
		SyncActivity sync = openFromHub(R.id.hub_records, SyncActivity.class);
		ShadowLooper.idleMainLooper();
		sync.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();

		menu(sync, R.id.action_delete);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, db.getAllRecords().size());
		assertEquals(1, shown(sync).size());

		menu(sync, R.id.action_delete);
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		pickDevice(sync);
		waitFor(() -> dialog() != null && message(dialog()).equals("All records on the flushing device were deleted."));
		assertEquals(0, device.getRecords().size());
	}

	/**
	 * After a delete on the device, two new records are added there and the download takes the
	 * enable-Bluetooth path. Both must arrive and the device must still hold both, so the delete
	 * does not carry over into the next download.
	 */
	@Test
	public void switchingBluetoothOnAfterADeleteOnTheDeviceStillDownloads() throws Exception {
		FlushingDevice device = device(DateTime.now(), false, record(2, 20, 300, null));
		SyncActivity sync = openFromHub(R.id.hub_records, SyncActivity.class);
		menu(sync, R.id.action_delete);
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		pickDevice(sync);
		waitFor(() -> dialog() != null && message(dialog()).equals("All records on the flushing device were deleted."));
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		device.addRecord(record(6, 10, 100, null));
		device.addRecord(record(7, 10, 100, null));

		downloadSwitchingBluetoothOn(sync);
		waitFor(() -> shown(sync).size() == 2);
		assertEquals(2, device.getRecords().size());
	}

	/**
	 * Eight records give the transfer enough steps to be cut off. Once the first record is saved,
	 * the activity is destroyed. The looper then runs for about half a second, 50 times 10 ms, and
	 * a fresh data source must find fewer than eight records stored.
	 */
	@Test
	public void leavingTheScreenDuringADownloadEndsTheTransfer() throws Exception {
		rpRecord[] records = new rpRecord[8];
		for (int i = 0; i < records.length; i++)
			records[i] = record(i + 1, 10, 100, null);
		device(DateTime.now(), false, records);
		SyncActivity sync = openFromHub(R.id.hub_records, SyncActivity.class);
		download(sync);
		waitFor(() -> sync.db.getAllRecords().size() > 0);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(sync);
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		RecordsDataSource db = new RecordsDataSource(Robolectric.setupActivity(Activity.class));
		db.open();
		assertTrue(db.getAllRecords().size() < records.length);
	}

	/**
	 * The field starts at 22, and millimetres fit the numbers: 60 l/min is 0.001 m³/s, and π ×
	 * 0.011² is about 0.00038 m², which gives about 2.63 m/s. A non-numeric diameter shows the
	 * hint and a dash for the flow. After a pause, a fresh LiveActivity must show the last
	 * diameter, 30.
	 */
	@Test
	public void theLiveViewShowsThroughputAndFlowForTheDiameterItKeeps() throws Exception {
		device(DateTime.now(), false);
		LiveActivity live = openFromHub(R.id.hub_live, LiveActivity.class);
		EditText diameter = (EditText) live.findViewById(R.id.lvDiameter);
		assertEquals("22", diameter.getText().toString());
		pickDevice(live);
		TextView flow = (TextView) live.findViewById(R.id.lvFlow);
		waitFor(() -> flow.getText().toString().equals("Flow: 2.63 m/s"));
		assertEquals("Throughput: 60 l/min", ((TextView) live.findViewById(R.id.lvThroughput)).getText().toString());
		assertEquals("Connected", ShadowToast.getTextOfLatestToast());

		View hint = live.findViewById(R.id.lvEnterValidDiameter);
		assertEquals(View.INVISIBLE, hint.getVisibility());
		diameter.setText("wide");
		waitFor(() -> hint.getVisibility() == View.VISIBLE && flow.getText().toString().equals("Flow: - m/s"));
		diameter.setText("30");
		waitFor(() -> hint.getVisibility() == View.INVISIBLE);
		// The activity is paused before the new instance is built, and the new one, started
		// without an intent, must read back 30.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(live);
		LiveActivity again = Robolectric.buildActivity(LiveActivity.class).setup().get();
		assertEquals("30", ((EditText) again.findViewById(R.id.lvDiameter)).getText().toString());
	}
}
