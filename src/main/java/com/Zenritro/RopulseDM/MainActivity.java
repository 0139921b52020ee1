/*
 * Launcher screen whose hub buttons open their screens through one shared gate, and whose options
 * menu shows the legal texts. Each button handler passes its target class to openIfAccepted, which
 * hands LegalHelper a callback that starts that activity.
 */
package com.Zenritro.RopulseDM;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import unnamed.LegalHelper;

/**
 * The launcher: a hub for protocols, records and the live view, each opened only once the data
 * protection declaration is accepted.
 */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Runs on every creation; LegalTest expects building this activity to request the
		// declaration, imprint and items pages over HTTP.
		LegalHelper.Companion.updateLegals(this, BuildConfig.APPLICATION_ID);
	}

	public void openProtocols(View v) {
		openIfAccepted(LogActivity.class);
	}

	public void openRecords(View v) {
		openIfAccepted(SyncActivity.class);
	}

	public void openLiveView(View v) {
		openIfAccepted(LiveActivity.class);
	}

	private void openIfAccepted(final Class<?> activity) {
		// The anonymous Function0 takes the place of a Kotlin lambda: invoke starts the chosen
		// activity and has to return Unit.INSTANCE because the Kotlin function type returns Unit.
		LegalHelper.Companion.runIfAccepted(this, true, new Function0<Unit>() {
			@Override
			public Unit invoke() {
				startActivity(new Intent(MainActivity.this, activity));
				return Unit.INSTANCE;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_about) {
			LegalHelper.Companion.showAll(this, getString(R.string.licenses_text));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
