/*
 * Live view that connects to a Bluetooth device chosen by the user and shows each reading as a raw
 * throughput plus a flow computed from a diameter the user types. onCreate restores the diameter
 * and opens the device picker. onActivityResult creates a Ropuls object in live mode with mHandler
 * and connects it, and mHandler turns the live-data and toast messages it receives into view
 * updates, hiding the progress dialog. onPause saves the diameter, and onDestroy stops the
 * connection and dismisses the dialog.
 */
package com.Zenritro.RopulseDM;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class LiveActivity extends BaseActivity {

    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    public static final String LIVE_DATA = "livedata";

    // Message types handled by mHandler
    public static final int MESSAGE_DATA = 1;
    public static final int MESSAGE_DATA_END = 2;
    public static final int MESSAGE_TIME = 3;

    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_LIVE_DATA = 6;

    private Ropuls mRopuls = null;
    private BluetoothAdapter mBluetoothAdapter;

    ProgressDialog progress;
    /**
     * Reset on every connect so the "connected" toast shows once, on the first live reading after
     * that connect.
     */
    boolean firstAfterConnect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this activity is shown, so live readings stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_live);

        SharedPreferences userInfo = this.getSharedPreferences("UserInfo", 0);
        EditText editText = (EditText) findViewById(R.id.lvDiameter);
        // Restores the diameter that onPause saved in the UserInfo preferences, defaulting to
        // "22".
        editText.setText(userInfo.getString("lv_diameter", "22"));

        showConnectBT();
    }

    public void showConnectBT() {
        Intent serverIntent = new Intent(this, ConnectBT.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    public void onPause() {
        super.onPause();

        SharedPreferences userInfo = this.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor userInfoEdit = userInfo.edit();

        EditText editText = (EditText) findViewById(R.id.lvDiameter);
        // Saves the diameter text exactly as typed; commit writes synchronously before onPause
        // returns.
        userInfoEdit.putString("lv_diameter", editText.getText().toString());

        userInfoEdit.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRopuls != null) {
            mRopuls.stop();
            mRopuls = null;
        }
        if (progress != null) progress.dismiss();
    }

    /**
     * The picker's result carries the device address. The progress dialog shown first stays up
     * until mHandler gets live data or a toast. A cancelled picker leaves nothing connected.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE: {
                if (resultCode == Activity.RESULT_OK) {
                    showProgress(getString(R.string.app_name), String.format(getString(R.string.connecting_to_ropuls), getString(R.string.device_name)));

                    String address = data.getExtras().getString(ConnectBT.Companion.getEXTRA_DEVICE_ADDRESS());
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                    mRopuls = new Ropuls(this, mHandler);
                    mRopuls.setLiveMode(true);
                    mRopuls.connect(device);

                    firstAfterConnect = true;
                }
            }
            break;

            case REQUEST_ENABLE_BT: {
                // OK from the enable request reopens the picker; any other result shows a toast
                // and finishes the activity.
                if (resultCode == Activity.RESULT_OK) {
                    showConnectBT();
                } else {
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
            break;
        }
    }

    /**
     * Created during activity construction on the main thread, so it runs there and may touch
     * views directly. It acts only on MESSAGE_LIVE_DATA and MESSAGE_TOAST.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_LIVE_DATA: {
                    if(firstAfterConnect) {
                        Toast.makeText(getApplicationContext(), getString(R.string.connected), Toast.LENGTH_SHORT).show();
                        firstAfterConnect = false;
                    }

                    hideProgress();

                    TextView flowTextView = (TextView) findViewById(R.id.lvFlow);
                    TextView throughputTextView = (TextView) findViewById(R.id.lvThroughput);
                    TextView diameterTV = (TextView) findViewById(R.id.lvEnterValidDiameter);
                    EditText diameterEditText = (EditText) findViewById(R.id.lvDiameter);
                    DecimalFormat decimalFormatter = new DecimalFormat("#0.00");
                    double flow = 0;
                    // Raw integer from the message bundle, shown unchanged as throughput and then
                    // converted to flow.
                    int live_data  = msg.getData().getInt(LiveActivity.LIVE_DATA);
                    double throughput = live_data;

                    throughputTextView.setText(String.format(getString(R.string.live_view_throughput_format), Integer.toString(live_data)));

                    try {
                        diameterTV.setVisibility(View.INVISIBLE);
                        double diameter = Double.parseDouble(diameterEditText.getText().toString());
                        // Divides by the circle area d²·π/4. Example: reading 60 with diameter 22
                        // gives 60·1,000,000/60 = 1,000,000; the area is 380.13;
                        // 1,000,000/380.13/1000 ≈ 2.63, shown as "2.63".
                        throughput = throughput * 100 * 100 * 100/60 / (diameter * diameter * Math.PI * 0.25)/1000;
                        flow = throughput;
                        String measurementStr = decimalFormatter.format(flow);

                        flowTextView.setText(String.format(getString(R.string.live_view_flow_format), measurementStr));

                    } catch (Exception e) {
                        // A blank or non-numeric diameter makes parseDouble throw, so flow shows
                        // "-" and the lvEnterValidDiameter view becomes visible again.
                        flowTextView.setText(String.format(getString(R.string.live_view_flow_format), "-"));
                        diameterTV.setVisibility(View.VISIBLE);
                    }
                }
                break;

                case MESSAGE_TOAST:
                    hideProgress();
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Posts to the UI thread, so it can be called from any thread. The first call creates one
     * non-cancelable dialog; later calls only replace the title and message on that same instance.
     */
    void showProgress(final String title, final String message) {
        final Context ctxt = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progress == null) {
                    progress = new ProgressDialog(ctxt);
                    progress.setCancelable(false);
                    progress.show();
                }

                progress.setTitle(title);
                progress.setMessage(message);
            }
        });
    }

    /**
     * Hides the dialog but keeps the instance; onDestroy is where it gets dismissed.
     */
    void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progress != null) progress.hide();
            }
        });
    }
}
