/*
 * Robolectric tests that drive the protocol screens the way a user would. They open the log list
 * from the hub, work the protocol editor row by row, answer its dialogs and feed results back as
 * activity results. The static helpers find an editor row by its key rather than its position in
 * the adapter, so tests keep working when the row order changes. Many steps idle the main looper
 * so that work posted by a click has run before the test asserts on it. The tests also check files
 * written under getFilesDir, the PDF text and images through PDFBox, and the date and time
 * preferences.
 */
package com.Zenritro.RopulseDM;

import static com.Zenritro.RopulseDM.AppDriver.click;
import static com.Zenritro.RopulseDM.AppDriver.clickItem;
import static com.Zenritro.RopulseDM.AppDriver.dialog;
import static com.Zenritro.RopulseDM.AppDriver.find;
import static com.Zenritro.RopulseDM.AppDriver.menu;
import static com.Zenritro.RopulseDM.AppDriver.openFromHub;
import static com.Zenritro.RopulseDM.AppDriver.started;
import static com.Zenritro.RopulseDM.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/** FileProvider keeps the files dir of the first test that used it; each test has its own. */
	@Before
	public void forgetFileProviderPaths() throws Exception {
		// sCache is static, so it is read with a null target; once the map is emptied, the next
		// getUriForFile builds its paths from the current test's context.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Walks the adapter items in order and returns the first whose key matches; a missing key
	 * fails the test, so a bare call also asserts that a row exists.
	 */
	static int position(rpSettingsActivity editor, String key) {
		for (int i = 0; i < editor.sa.getCount(); i++)
			if (editor.sa.getItem(i).key.equals(key))
				return i;
		throw new AssertionError("no row " + key);
	}

	static View row(rpSettingsActivity editor, String key) {
		// Passing null as the convertView builds a new view, so it shows the item's current state
		// rather than a recycled view's.
		return editor.sa.getView(position(editor, key), null, editor.lv);
	}

	static void tap(rpSettingsActivity editor, String key) {
		int position = position(editor, key);
		// Clicks with a freshly built view and uses the position as the id too; the editor's item
		// listener then opens the row's dialog or toggles it.
		editor.lv.performItemClick(editor.sa.getView(position, null, editor.lv), position, position);
		// The dialog is shown through posted work, so the looper is idled before dialog() looks
		// for it.
		ShadowLooper.idleMainLooper();
	}

	static void enter(rpSettingsActivity editor, String key, int field, String text) {
		// The field id depends on the kind of row: plain text rows use enterTextEdit and address
		// rows use enterAddressEdit.
		tap(editor, key);
		((EditText) dialog().findViewById(field)).setText(text);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static String value(rpSettingsActivity editor, String key) {
		// ID_ALL is the id used for fields outside the numbered session sub-groups; a sub-group
		// value is read with its own id, as at 281.
		return rps.getStringInList(editor.theLog.values, key, rps.ID_ALL);
	}

	static rpSettingsActivity newProtocol(LogActivity logs, int type) {
		menu(logs, R.id.action_add);
		rpSettingsActivity editor = started(logs, rpSettingsActivity.class);
		// Choosing from the type dialog is 0-based while types are 1-based: type 1 gives the
		// mechanical, 2 the heating and 3 the disinfection protocol.
		clickItem(dialog(), type - 1);
		return editor;
	}

	/** Answers the picture picker with a real PNG, through a uri the app's resolver opens. */
	static void pickPicture(rpSettingsActivity editor, int width, int height) throws Exception {
		// Takes the pending request so its result can be delivered to it; the GET_CONTENT intent
		// is the one wrapped in a chooser.
		IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
		Intent picker = asked.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picture goes under files/shared so the app's own FileProvider authority can hand out
		// a content uri that its resolver opens.
		File picture = new File(editor.getFilesDir(), "shared/picked.png");
		picture.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = FileProvider.getUriForFile(editor, editor.getString(R.string.url_fileprovider), picture);
		// Robolectric does not route results on its own; this hands the uri to onActivityResult
		// under the original request.
		shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
		ShadowLooper.idleMainLooper();
	}

	static void resume(Activity activity) {
		// Calls onResume directly, so the log list can be checked after the editor finishes
		// without driving the whole lifecycle.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	@Test
	public void settingsAreSavedAndANewProtocolTakesThem() throws Exception {
		LogActivity logs = openFromHub(R.id.hub_protocols, LogActivity.class);
		menu(logs, R.id.action_settings);
		rpSettingsActivity settings = started(logs, rpSettingsActivity.class);
		// The settings screen has four rows: company address, company logo, agent, and one more.
		assertEquals(4, settings.sa.getCount());

		enter(settings, "rps_address_company", R.id.enterTextEdit, "Pipe Works\nMain Street 1");
		tap(settings, "rps_image_company");
		pickPicture(settings, 400, 100);
		enter(settings, "rps_address_agent", R.id.enterAddressEdit, "J. Smith");
		String logo = value(settings, "rps_image_company");
		Bitmap stored = BitmapFactory.decodeFile(new File(settings.getFilesDir(), logo).getPath());
		// A 400 by 100 picture is stored as 800 by 200, a scaled copy that keeps the 4:1 ratio;
		// the stored value is a file name relative to getFilesDir.
		assertEquals(200, stored.getHeight());
		assertEquals(800, stored.getWidth());
		assertEquals(View.VISIBLE, row(settings, "rps_image_company").findViewById(R.id.sr_image).getVisibility());
		menu(settings, R.id.action_done);
		assertTrue(settings.isFinishing());

		resume(logs);
		// Saving settings adds no protocol to the list.
		assertEquals(0, logs.list.size());
		// A new protocol copies the company address (newline kept), the logo file name and the
		// agent from the saved settings.
		rpSettingsActivity editor = newProtocol(logs, 1);
		assertEquals("Pipe Works\nMain Street 1", value(editor, "rps_address_company"));
		assertEquals(logo, value(editor, "rps_image_company"));
		assertEquals("J. Smith", value(editor, "rps_address_agent"));
	}

	@Test
	public void aNewProtocolHasItsTypesTemplateAndEveryFieldKindCanBeEdited() throws Exception {
		LogActivity logs = openFromHub(R.id.hub_protocols, LogActivity.class);
		assertEquals("Mechanical flushing protocol", value(newProtocol(logs, 1), "rps_protocol_name"));
		rpSettingsActivity heating = newProtocol(logs, 2);
		assertEquals("Heating installation flushing protocol", value(heating, "rps_protocol_name"));
		// Fails unless the heating type has the heating circles row.
		position(heating, "rps_tube_number_heating_circles");
		rpSettingsActivity editor = newProtocol(logs, 3);
		// The cleaning category row shows a scan button, and the after-disinfection flushing
		// category shows a records button.
		assertEquals(View.VISIBLE, row(editor, "rps_category_cleaning").findViewById(R.id.sr_scan).getVisibility());
		assertEquals(View.VISIBLE, row(editor, "rps_category_flushing_after_desinfection").findViewById(R.id.sr_records).getVisibility());

		enter(editor, "rps_address_client", R.id.enterTextEdit, "Town Hall");
		enter(editor, "rps_tube_diameter", R.id.enterTextEdit, "28");
		enter(editor, "rps_installation_built_year", R.id.enterTextEdit, "1998");
		tap(editor, "rps_seal_test_type");
		// The seal test type is a single-choice list; item 1 is stored as its text.
		clickItem(dialog(), 1);
		assertEquals("Air pressure test", value(editor, "rps_seal_test_type"));

		tap(editor, "rps_seal_test_date");
		((DatePicker) dialog().findViewById(R.id.datepicker)).updateDate(2026, 2, 15);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		// DatePicker months are 0-based, so (2026, 2, 15) is 15 March, stored as a Joda DateTime
		// string at midnight.
		assertEquals(new DateTime(2026, 3, 15, 0, 0).toString(), value(editor, "rps_seal_test_date"));

		enter(editor, "rps_address_agent", R.id.enterAddressEdit, "First agent");
		// Once an agent has been entered, reopening the dialog offers it in the spinner at
		// position 1.
		tap(editor, "rps_address_agent");
		Spinner remembered = (Spinner) dialog().findViewById(R.id.enterAddressSpinner);
		// The spinner's contents are only checked after posted work has run.
		ShadowLooper.idleMainLooper();
		assertEquals("First agent", remembered.getItemAtPosition(1));
		remembered.setSelection(1);
		ShadowLooper.idleMainLooper();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("First agent", value(editor, "rps_address_agent"));

		tap(editor, "rps_applied_to_steigstrang");
		// A checkbox row toggles on each tap between "true" and "false", and its checkbox shows
		// the stored value.
		assertEquals("true", value(editor, "rps_applied_to_steigstrang"));
		assertTrue(((CheckBox) row(editor, "rps_applied_to_steigstrang").findViewById(R.id.ll_checkbox)).isChecked());
		tap(editor, "rps_applied_to_steigstrang");
		assertEquals("false", value(editor, "rps_applied_to_steigstrang"));

		menu(editor, R.id.action_done);
		resume(logs);
		// Saving adds a month separator (a DateTime) ahead of the new log.
		assertEquals(2, logs.list.size());
		assertTrue(logs.list.get(0) instanceof DateTime);
		rpLog saved = (rpLog) logs.list.get(1);
		// The saved protocol's name and recipient come from its type and its client address.
		assertEquals("Disinfection", saved.getProtocolName());
		assertEquals("Town Hall", saved.getReceipient());
	}

	@Test
	public void aSavedProtocolIsEditedInPlaceAndDeleteModeRemovesRowsAndTheirMonths() throws Exception {
		Activity context = Robolectric.setupActivity(Activity.class);
		LogsDataSource db = new LogsDataSource(context);
		db.open();
		// rps reads its texts through these static fields; they are set here because logs are
		// built before any app screen runs.
		rps.res = context.getResources();
		rps.packageName = context.getPackageName();
		// Logs from January, March and March list as five rows: January separator, log, March
		// separator, log, log.
		for (int month : new int[] { 1, 3, 3 }) {
			rpLog log = new rpLog(1);
			log.setCreated(new DateTime(2026, month, 10, 12, 0));
			log.values.add(new rps(rpst.TEXT, "rps_address_client").setDefault("Client " + month));
			db.saveLog(log);
		}
		LogActivity logs = openFromHub(R.id.hub_protocols, LogActivity.class);
		ListView list = (ListView) logs.findViewById(R.id.logList);
		assertEquals(5, list.getAdapter().getCount());

		// Position 1 is the January log, just after its separator.
		list.performItemClick(null, 1, 1);
		rpSettingsActivity editor = started(logs, rpSettingsActivity.class);
		enter(editor, "rps_address_client", R.id.enterTextEdit, "Changed");
		menu(editor, R.id.action_done);
		resume(logs);
		// Editing updates the stored log rather than adding one, so the database still holds
		// three.
		assertEquals(3, db.getAllLogs().size());
		assertEquals("Changed", ((rpLog) logs.list.get(1)).getReceipient());

		// Delete mode makes a delete button visible on each log row.
		menu(logs, R.id.action_delete);
		View delete = list.getAdapter().getView(1, null, list).findViewById(R.id.ll_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting the only January log also drops its separator, 5 rows down to 3, so a March
		// separator comes first.
		assertEquals(3, logs.list.size());
		assertEquals(3, ((DateTime) logs.list.get(0)).getMonthOfYear());
		// Position 2 is a March log; its separator stays while the other March log remains.
		list.getAdapter().getView(2, null, list).findViewById(R.id.ll_delete).performClick();
		assertEquals(2, logs.list.size());
		menu(logs, R.id.action_done);
		// Done leaves delete mode and hides the buttons again.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.ll_delete).getVisibility());
		menu(logs, R.id.action_delete);
		list.getAdapter().getView(1, null, list).findViewById(R.id.ll_delete).performClick();
		// Removing the last log also removes its separator, leaving both the list and the database
		// empty.
		assertEquals(0, logs.list.size());
		assertEquals(0, db.getAllLogs().size());
	}

	@Test
	public void chosenDeviceRecordsFillOneSubGroupEachWithFlowAndTotals() throws Exception {
		RecordsDataSource records = new RecordsDataSource(Robolectric.setupActivity(Activity.class));
		records.open();
		// Each pair is liters and minutes: 600 liters over 20 minutes and 300 liters over 5
		// minutes, both from one device.
		int[][] stored = { { 600, 20 }, { 300, 5 } };
		for (int i = 0; i < stored.length; i++) {
			rpRecord record = new rpRecord();
			record.setStart(new DateTime(2026, 5, 1 + i, 9, 0));
			record.setEnd(record.getStart().plusMinutes(stored[i][1]));
			record.setLiter(stored[i][0]);
			record.setMaxliter(40);
			record.setTyp(1);
			record.setSrnr("Device A");
			records.saveRecord(record);
		}
		rpSettingsActivity editor = newProtocol(openFromHub(R.id.hub_protocols, LogActivity.class), 1);
		enter(editor, "rps_tube_inner_diameter", R.id.enterTextEdit, "20");
		// The records button starts the sync screen for a result; peeking keeps that request so
		// the sync's answer can be fed back below.
		row(editor, "rps_category_ropuls_session").findViewById(R.id.sr_records).performClick();
		IntentForResult asked = shadowOf(editor).peekNextStartedActivityForResult();
		SyncActivity sync = started(editor, SyncActivity.class);
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) sync.findViewById(R.id.libList);
		// Selects both stored records, at positions 1 and 2.
		for (int position : new int[] { 1, 2 })
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		menu(sync, R.id.action_done);
		// Delivers the sync screen's result code and intent to the editor by hand, as Robolectric
		// does not pass it on.
		shadowOf(editor).receiveResult(asked.intent, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());

		List<String> flows = new ArrayList<String>();
		for (int id = 0; id < 2; id++)
			flows.add(rps.getStringInList(editor.theLog.values, "rps_ropuls_session_flushing_flow", id));
		// Flow is a speed in m/s over a 20 mm bore of about 3.1416e-4 m²: 600 l in 20 min is 0.5
		// l/s, giving 1.59, and 300 l in 5 min is 1 l/s, giving 3.18. The test does not check the
		// order of the sub-groups.
		assertTrue(flows.toString(), flows.contains("1.59") && flows.contains("3.18"));
		// Sub-group ids start at 0, so a highest id of 1 means each record got its own sub-group.
		assertEquals(2, rps.getHighestIDForKey(editor.theLog.values, "rps_ropuls_session_srnr") + 1);
		// Totals are 600 + 300 = 900 liters and 20 + 5 = 25 minutes, the duration shown as
		// hh:mm:ss.
		assertEquals("900", value(editor, "rps_ropuls_session_overall_flushed_volume"));
		assertEquals("00:25:00", ((TextView) row(editor, "rps_ropuls_session_overall_duration").findViewById(R.id.sr_value)).getText().toString());
		assertEquals("Impulse", value(editor, "rps_ropuls_session_type"));
	}

	@Test
	public void scanningAKnownCodeFillsTheProductAndAnUnknownOneChangesNothing() throws Exception {
		// Registers an activity answering the barcode scanner's SCAN action, so the app finds a
		// handler and starts it for a result.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packages).addActivityIfNotPresent(scanner);
		shadowOf(packages).addIntentFilterForActivity(scanner, filter);
		rpSettingsActivity editor = newProtocol(openFromHub(R.id.hub_protocols, LogActivity.class), 3);

		String[][] codes = {
				{ "4004625371725", "Cleaner for radiator heating systems", "" },
				{ "4004625371749", "Cleaner for underfloor heating systems", "" },
				{ "4004625371732", "Cleaner for heating systems", "" },
				{ "4004625370759", "Cleaner disinfectant, 1 litre", "Hydrogen peroxide" },
				{ "1234567890123", "Cleaner disinfectant, 1 litre", "Hydrogen peroxide" } };
		// Each code is scanned in turn; the last one is not in the app's table.
		for (String[] code : codes) {
			row(editor, "rps_category_cleaning").findViewById(R.id.sr_scan).performClick();
			IntentForResult scan = shadowOf(editor).getNextStartedActivityForResult();
			assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
			shadowOf(editor).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code[0]));
			// An unknown code leaves product and component as the previous scan set them.
			assertEquals(code[1], value(editor, "rps_cleaning_product"));
			assertEquals(code[2], value(editor, "rps_cleaning_component"));
		}
		assertEquals("7%", value(editor, "rps_cleaning_concentration"));
		// The unknown code also shows a toast.
		assertEquals("Unknown product code", ShadowToast.getTextOfLatestToast());
	}

	static Intent document(rpSettingsActivity editor, int action) throws Exception {
		// Drains earlier started activities, so the next one read is the chooser this menu action
		// starts.
		while (shadowOf(editor).getNextStartedActivity() != null)
			;
		menu(editor, action);
		// The chooser starts later than the menu call returns, so the helper polls until it
		// appears.
		waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Returns the intent the chooser wraps.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void theDocumentIsARealPdfOpenedInAViewerOrShared() throws Exception {
		LogActivity logs = openFromHub(R.id.hub_protocols, LogActivity.class);
		menu(logs, R.id.action_settings);
		rpSettingsActivity settings = started(logs, rpSettingsActivity.class);
		tap(settings, "rps_image_company");
		// A logo is set in the settings, so a new protocol takes it into its document.
		pickPicture(settings, 300, 150);
		menu(settings, R.id.action_done);
		rpSettingsActivity editor = newProtocol(logs, 1);
		enter(editor, "rps_address_client", R.id.enterTextEdit, "Town Hall");
		enter(editor, "rps_tube_diameter", R.id.enterTextEdit, "28");
		tap(editor, "rps_applied_to_steigstrang");

		Intent view = document(editor, R.id.action_document);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = view.getData();
		// The uri names the copy under files/shared, with the spaces in the file name encoded; the
		// file name joins the type's short name and the client.
		assertEquals("content://com.Zenritro.RopulseDM.fileprovider/shared/Mechanical%20flushing%20Town%20Hall.pdf", uri.toString());
		File pdf = new File(editor.getFilesDir(), "Mechanical flushing Town Hall.pdf");
		// The PDF is written in the files dir, and a copy sits in files/shared for the provider.
		assertTrue(new File(editor.getFilesDir(), "shared/" + pdf.getName()).isFile());
		try (PDDocument document = Loader.loadPDF(pdf)) {
			String text = new PDFTextStripper().getText(document);
			// Labels appear with their values; a checked checkbox prints as "Yes".
			for (String shown : new String[] { "Mechanical flushing protocol of", "Client address", "Town Hall", "Pipe diameter (mm)", "28", "Risers", "Yes", "Signature customer" })
				assertTrue(shown, text.contains(shown));
			// The test expects no sealing proof section in this document.
			assertFalse(text.contains("Proof of sealing"));
			// Two image objects are expected on the first page.
			assertEquals(2, countImages(document));
		}

		Intent share = document(editor, R.id.action_share);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		// Sharing hands the same uri as the first of several streams.
		assertEquals(uri, share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

		// Overwrites the logo with bytes that are not a picture.
		try (FileOutputStream damaged = new FileOutputStream(new File(editor.getFilesDir(), value(editor, "rps_image_company")))) {
			damaged.write("no picture".getBytes());
		}
		menu(editor, R.id.action_document);
		// With a logo that cannot be read, the progress dialog closes and nothing is started.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(editor).getNextStartedActivity());
	}

	static int countImages(PDDocument document) {
		int images = 0;
		// Counts every XObject name on page 0, forms as well as images.
		for (COSName name : document.getPage(0).getResources().getXObjectNames())
			images++;
		return images;
	}

	@Test
	public void theLogDocumentScreenOpensTheEditorWithoutDocumentAndShare() throws Exception {
		LogActivity logs = openFromHub(R.id.hub_protocols, LogActivity.class);
		rpSettingsActivity editor = newProtocol(logs, 2);
		menu(editor, R.id.action_done);
		// The document screen finds the log by its type and id.
		Intent intent = new Intent(editor, LogDocActivity.class).putExtra("protocol_type", 2).putExtra("log_id", editor.theLog.getId());
		LogDocActivity doc = Robolectric.buildActivity(LogDocActivity.class, intent).setup().get();
		assertTrue(doc.findViewById(R.id.docImageView).isShown());
		menu(doc, R.id.action_edit);
		rpSettingsActivity opened = started(doc, rpSettingsActivity.class);
		assertEquals(editor.theLog.getId(), opened.theLog.getId());
		// A fresh menu is filled through onCreateOptionsMenu, since the visibility of its items is
		// set there.
		RoboMenu shown = new RoboMenu(opened);
		opened.onCreateOptionsMenu(shown);
		assertFalse(shown.findItem(R.id.action_document).isVisible());
		assertFalse(shown.findItem(R.id.action_share).isVisible());
		assertTrue(shown.findItem(R.id.action_done).isVisible());
	}

	/**
	 * An empty host screen, so the two preferences can be tested on a screen of their own.
	 */
	public static class Preferences extends PreferenceActivity {
	}

	@Test
	@SuppressWarnings("deprecation")
	public void datesAndTimesPickedInPreferencesAreStoredAsJodaStringsAndShown() {
		Preferences activity = Robolectric.setupActivity(Preferences.class);
		PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
		activity.setPreferenceScreen(screen);
		DatePreference date = new DatePreference(activity);
		date.setKey("date");
		TimePreference time = new TimePreference(activity);
		time.setKey("time");
		screen.addPreference(date);
		screen.addPreference(time);
		SharedPreferences stored = activity.getPreferenceManager().getSharedPreferences();

		// With the dialog preferences at positions 0 and 1, clicking a position opens that
		// preference's dialog.
		screen.onItemClick(null, null, 0, 0);
		// A month of 6 is July, as DatePicker months are 0-based.
		find(date.getDialog().getWindow().getDecorView(), DatePicker.class).updateDate(2026, 6, 4);
		click((AlertDialog) date.getDialog(), DialogInterface.BUTTON_POSITIVE);
		// The date is stored as a Joda DateTime string at midnight, and the summary shows it in
		// the full date format.
		assertEquals(new DateTime(2026, 7, 4, 0, 0).toString(), stored.getString("date", null));
		assertEquals(DateTimeFormat.fullDate().print(new DateTime(2026, 7, 4, 0, 0)), date.getSummary());

		screen.onItemClick(null, null, 1, 0);
		TimePicker picker = find(time.getDialog().getWindow().getDecorView(), TimePicker.class);
		picker.setHour(14);
		picker.setMinute(35);
		click((AlertDialog) time.getDialog(), DialogInterface.BUTTON_POSITIVE);
		// A time is stored as a DateTime on 1 January 2000 carrying only the hour and minute.
		assertEquals(new DateTime(2000, 1, 1, 14, 35).toString(), stored.getString("time", null));
		assertEquals(DateTimeFormat.shortTime().print(new DateTime(2000, 1, 1, 14, 35)), time.getSummary());
	}
}
