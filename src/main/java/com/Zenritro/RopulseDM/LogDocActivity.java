/*
 * Screen on the logdoc layout that reads a log's identity from its intent and offers an edit
 * action that reopens that log in rpSettingsActivity. onCreate reads the protocol type, log id and
 * fromEditor flag from the extras. The edit action forwards the type and id, adding fromLogDoc set
 * to true.
 */
package com.Zenritro.RopulseDM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LogDocActivity extends BaseActivity {

    int protocol_type = -1;
    long log_id = -1;
    boolean fromEditor = false;

    Activity ctxt;

    PhotoViewAttacher mAttacher = null;
    ImageView mImageView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logdoc);

        ctxt = this;

        Bundle b = getIntent().getExtras();
        if(b != null) {

            // When the extras are missing, type and id stay at -1 and are forwarded unchanged by
            // the edit action.
            protocol_type = b.getInt("protocol_type", -1);
            log_id = b.getLong("log_id", -1);
            fromEditor = b.getBoolean("fromEditor", false);
        }

        mImageView = (ImageView) findViewById(R.id.docImageView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar.
        getMenuInflater().inflate(R.menu.logdoc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_share:
                return true;
            case R.id.action_edit:
                // Passes the same log identity back to rpSettingsActivity, with fromLogDoc true so
                // that screen can tell where it was opened from.
                Intent i = new Intent(ctxt, rpSettingsActivity.class);
                Bundle b = new Bundle();
                b.putInt("protocol_type", protocol_type);
                b.putLong("log_id", log_id);
                b.putBoolean("fromLogDoc", true);
                i.putExtras(b);
                startActivity(i);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
