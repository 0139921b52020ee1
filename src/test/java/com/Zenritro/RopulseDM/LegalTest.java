/*
 * Robolectric tests for the legal gate in front of the hub, the about menu and the fetching of
 * legal texts. They work through MainActivity and AppDriver's dialog helpers and read
 * LegalHelper's stored state directly: the accepted value, the declaration text and the cached
 * HTML in the files dir. Network use is checked in two ways. A ProxySelector records which http
 * URLs the app asks for. A local HttpServer answers DownloadFileFromURL with 200 or 404.
 */
package com.Zenritro.RopulseDM;

import static com.Zenritro.RopulseDM.AppDriver.click;
import static com.Zenritro.RopulseDM.AppDriver.clickItem;
import static com.Zenritro.RopulseDM.AppDriver.dialog;
import static com.Zenritro.RopulseDM.AppDriver.message;
import static com.Zenritro.RopulseDM.AppDriver.menu;
import static com.Zenritro.RopulseDM.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.LegalHelper;

@RunWith(RobolectricTestRunner.class)
public class LegalTest {

	/**
	 * No '%' may be left in the text, so placeholders such as %items% must have been filled in.
	 * Rejecting starts nothing. Accepting starts the screen and stores the declaration text
	 * followed by the version name as the last accepted value, so a later entry opens without a
	 * dialog. A new version name, or a rewritten dsgvo_en.html in the files dir, brings the dialog
	 * back.
	 */
	@Test
	public void theDeclarationGatesEveryEntryUntilAcceptedForThisTextAndVersion() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.hub_records).performClick();
		AlertDialog declaration = dialog();
		String text = message(declaration);
		assertTrue(text.contains("Flushing Protocols keeps"));
		assertTrue(text.contains("records downloaded from your flushing device"));
		assertFalse(text.contains("%"));

		click(declaration, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.hub_records).performClick();
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(SyncActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(LegalHelper.Companion.getDsgvo(main) + "1.9", LegalHelper.Companion.getLastAccepted(main));

		main.findViewById(R.id.hub_live).performClick();
		assertNull(dialog());
		assertEquals(LiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// a new version name asks again
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "2.0";
		main.findViewById(R.id.hub_live).performClick();
		assertTrue(dialog().isShowing());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(main).getNextStartedActivity();

		// so does a changed declaration
		Files.write(new File(main.getFilesDir(), "dsgvo_en.html").toPath(), "<p>New %items%</p>".getBytes(StandardCharsets.UTF_8));
		main.findViewById(R.id.hub_protocols).performClick();
		assertTrue(message(dialog()).startsWith("New"));
	}

	/**
	 * About offers three items: declaration, imprint and licences. Opened from there, the
	 * declaration has no negative button, and its positive button records no acceptance. The other
	 * two items open dialogs with the imprint and the licence text.
	 */
	@Test
	public void aboutListsTheDeclarationImprintAndLicences() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		menu(main, R.id.action_about);
		AlertDialog about = dialog();
		assertEquals(3, about.getListView().getCount());

		clickItem(about, 0);
		AlertDialog declaration = dialog();
		assertTrue(message(declaration).contains("Flushing Protocols keeps"));
		assertFalse(declaration.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		click(declaration, DialogInterface.BUTTON_POSITIVE);
		assertEquals("", LegalHelper.Companion.getLastAccepted(main));

		menu(main, R.id.action_about);
		clickItem(dialog(), 1);
		assertTrue(message(dialog()).contains("Publisher"));
		menu(main, R.id.action_about);
		clickItem(dialog(), 2);
		assertTrue(message(dialog()).contains("PDFjet"));
	}

	/**
	 * Every URL opened through the default proxy lookup passes the selector, so recording the http
	 * ones shows what is fetched. NO_PROXY lets each connection go on as it would. The old
	 * selector is restored in finally, so later tests are not affected. The test waits for three
	 * requests because building the activity starts them in the background.
	 */
	@Test
	public void theLegalTextsAreFetchedAtStart() throws Exception {
		final List<String> asked = new CopyOnWriteArrayList<String>();
		ProxySelector before = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.getScheme().startsWith("http"))
					asked.add(uri.toString());
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			waitFor(() -> asked.size() >= 3);
		} finally {
			ProxySelector.setDefault(before);
		}
		String all = asked.toString();
		assertTrue(all, all.contains("dsgvo_en.html") && all.contains("imprint_en.html") && all.contains("items_en.html"));
	}

	@Test
	public void aDownloadReplacesTheTextOnlyOnAnOkAnswer() throws Exception {
		// Port 0 lets the system choose a free port, which getAddress() reports afterwards.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<p>Imprint from the server</p>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			Context context = Robolectric.buildActivity(MainActivity.class).setup().get();
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			File dest = new File(context.getFilesDir(), "imprint_en.html");
			File temp = new File(context.getFilesDir(), "imprint_en.html_temp");

			// execute().get() blocks until the task's result is ready. A 404 must return false and
			// leave neither the target nor the _temp file, so the bundled imprint is still shown.
			// A 200 returns true, removes the temp file and replaces the text, which getHtml then
			// returns with a newline after the line.
			assertFalse(new DownloadFileFromURL(new URL(base + "missing"), dest, temp).execute().get());
			assertFalse(dest.exists() || temp.exists());
			assertTrue(LegalHelper.Companion.getHtml(context, "imprint_").contains("Publisher"));

			assertTrue(new DownloadFileFromURL(new URL(base + "imprint_en.html"), dest, temp).execute().get());
			assertFalse(temp.exists());
			assertEquals("<p>Imprint from the server</p>\n", LegalHelper.Companion.getHtml(context, "imprint_"));
		} finally {
			server.stop(0);
		}
	}
}
