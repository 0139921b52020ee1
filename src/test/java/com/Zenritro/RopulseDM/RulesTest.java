/*
 * Robolectric tests of the rules and helpers beneath the screens. They cover flow and total
 * calculation in rps.applyRules, parsing in the duration dialog, the address history kept in
 * SharedPreferences, month separators from LogsDataSource and page breaks in PDFJetRenderer. The
 * @Before step gives rps the static resources and package name it reads its texts through.
 */
package com.Zenritro.RopulseDM;

import static com.Zenritro.RopulseDM.AppDriver.click;
import static com.Zenritro.RopulseDM.AppDriver.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pig.impl.util.ObjectSerializer;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	Activity activity;

	@Before
	public void resources() {
		activity = Robolectric.setupActivity(Activity.class);
		rps.res = activity.getResources();
		rps.packageName = activity.getPackageName();
	}

	/**
	 * Durations are ISO-8601 strings, so PT100S is 100 seconds.
	 */
	static void session(List<rps> values, int id, String volume, String duration) {
		rps.setStringInList(values, "rps_ropuls_session_flushed_volume", volume, id);
		rps.setStringInList(values, "rps_ropuls_session_flushing_duration", duration, id);
	}

	@Test
	public void flowAndTotalsSkipWhatDoesNotParse() {
		List<rps> values = new ArrayList<rps>();
		values.add(new rps(rpst.NUMBER, "rps_tube_inner_diameter").setDefault("20"));
		rps.addRopulsSessionHeader(values);
		for (int id = 0; id < 4; id++)
			rps.addRopulsSession(values, id);
		// Session 0 gives 10 liters over 100 s, 0.1 l/s over a 20 mm bore of about 3.1416e-4 m²,
		// which is about 0.318, shown as "0.32".
		session(values, 0, "10", "PT100S");
		session(values, 1, "5", "later");
		session(values, 2, "7", "PT0S");
		session(values, 3, "much", "PT50S");
		rps.applyRules(values);

		assertEquals("0.32", rps.getStringInList(values, "rps_ropuls_session_flushing_flow", 0));
		for (int id = 1; id < 4; id++)
			assertEquals("", rps.getStringInList(values, "rps_ropuls_session_flushing_flow", id));
		// The volume total 10 + 5 + 7 = 22 leaves out only "much"; the duration total is 100, with
		// "later" adding nothing and session 3's 50 seconds left out along with its volume.
		assertEquals("22", rps.getStringInList(values, "rps_ropuls_session_overall_flushed_volume", rps.ID_ALL));
		assertEquals("PT100S", rps.getStringInList(values, "rps_ropuls_session_overall_duration", rps.ID_ALL));

		rps.setStringInList(values, "rps_tube_inner_diameter", "", rps.ID_ALL);
		session(values, 1, "5", "PT10S");
		rps.applyRules(values);
		// Without a diameter there is no flow, even for valid values, while the totals still
		// update: 100 + 10 = 110 seconds.
		assertEquals("", rps.getStringInList(values, "rps_ropuls_session_flushing_flow", 1));
		assertEquals("PT110S", rps.getStringInList(values, "rps_ropuls_session_overall_duration", rps.ID_ALL));
	}

	@Test
	public void aDurationIsEnteredAsHoursAndMinutes() throws Exception {
		rpSettingsActivity editor = Robolectric.buildActivity(rpSettingsActivity.class,
				new Intent().putExtra("protocol_type", 0)).setup().get();
		rps duration = new rps(rpst.DURATION, "rps_ropuls_session_overall_duration");
		// showTextDialog is private, so it is reached through reflection.
		Method showTextDialog = rpSettingsActivity.class.getDeclaredMethod("showTextDialog", rps.class);
		showTextDialog.setAccessible(true);
		for (String typed : new String[] { "1:30", "soon" }) {
			showTextDialog.invoke(editor, duration);
			((EditText) dialog().findViewById(R.id.enterTextEdit)).setText(typed);
			click(dialog(), DialogInterface.BUTTON_POSITIVE);
			// "1:30" is read as hours and minutes, 5400 seconds; "soon" does not parse and keeps
			// the earlier value, so both rounds expect the same.
			assertEquals("PT5400S", duration.getString());
			assertEquals("01:30:00", duration.getDisplayString());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theAddressHistoryKeepsTheNewest30OnceEach() throws Exception {
		rpSettingsActivity editor = Robolectric.buildActivity(rpSettingsActivity.class,
				new Intent().putExtra("protocol_type", 0)).setup().get();
		for (int i = 1; i <= 31; i++)
			editor.addTextToPrefs("Address " + i);
		editor.addTextToPrefs("Address 20");
		List<String> kept = (List<String>) ObjectSerializer.deserialize(
				editor.getSharedPreferences("UserInfo", 0).getString("addressTexts", null));
		assertEquals(30, kept.size());
		assertEquals("Address 31", kept.get(0));
		// Adding an entry already in the list neither repeats it nor moves it.
		assertEquals("Address 20", kept.get(11));
		assertEquals("Address 2", kept.get(29));
	}

	static rpLog log(int year, int month) {
		rpLog log = new rpLog(1);
		// A year of 0 gives a log with no created date.
		log.setCreated(year == 0 ? null : new DateTime(year, month, 28, 23, 0));
		return log;
	}

	@Test
	public void logsGetASeparatorForEachNewMonthAndYear() {
		List<rpLog> logs = Arrays.asList(log(2026, 1), log(2026, 1), log(0, 0), log(2026, 3), log(2027, 3));
		List<Object> shown = new LogsDataSource(activity).getLogsWithDateSeperator(logs);
		// A log with no date is left out; a new month gets a separator, and so does the same month
		// in a new year. Each separator is its first log's created DateTime.
		assertEquals(Arrays.asList(logs.get(0).getCreated(), logs.get(0), logs.get(1), logs.get(3).getCreated(), logs.get(3),
				logs.get(4).getCreated(), logs.get(4)), shown);
	}

	static int pages(Activity activity, int fields) throws Exception {
		List<rps> values = new ArrayList<rps>();
		values.add(new rps(rpst.CATEGORY, "rps_category_customer"));
		for (int i = 0; i < fields; i++)
			values.add(new rps(rpst.TEXT, "rps_address_client").setDefault("Line one\nLine two of field " + i));
		File pdf = new File(activity.getFilesDir(), "pages.pdf");
		// Writes a one-category report with the given number of two-line text fields and counts
		// its pages with PDFBox.
		new PDFJetRenderer().writePDF(activity, null, activity.getResources().openRawResource(R.raw.poweredby), values, "Title", pdf.getPath());
		try (PDDocument document = Loader.loadPDF(pdf)) {
			return document.getNumberOfPages();
		}
	}

	@Test
	public void theReportBreaksToANewPageAtTheBottomMargin() throws Exception {
		// Five fields fit on one page, while sixty must run on to at least a second page.
		assertEquals(1, pages(activity, 5));
		assertTrue(pages(activity, 60) >= 2);
	}
}
