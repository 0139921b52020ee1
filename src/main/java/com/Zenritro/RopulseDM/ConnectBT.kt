/*
 * Shows the paired Bluetooth devices as a plain list and hands the tapped device's address back to
 * the activity that started this one for a result, under the key EXTRA_DEVICE_ADDRESS.
 */
package com.Zenritro.RopulseDM

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * Lists the paired Bluetooth devices; a tap returns RESULT_OK with the device's address.
 */
class ConnectBT : BaseActivity() {

    companion object {
        val EXTRA_DEVICE_ADDRESS = "device_address"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled is set first, so leaving with Back or finding no devices returns
        // RESULT_CANCELED; a tap overwrites it.
        setResult(Activity.RESULT_CANCELED)

        // No adapter or no bonded set gives an empty list instead of a crash.
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: emptyList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { it.name + "\n" + it.address })
        // The position indexes the same devices list the rows were built from, so the row and its
        // address always match.
        list.setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_DEVICE_ADDRESS, devices[position].address))
            finish()
        }
        setContentView(list)
    }
}
