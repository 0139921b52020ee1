/*
 * Stand-in for the Bluetooth flushing device (a device, not rebuilt here): the device's end of the
 * protocol described in com.Zenritro.RopulseDM.Ropuls, reached through Robolectric's Bluetooth
 * socket. It is given a name, a clock, its stored records, a busy flag and the readings it streams
 * in live mode, and answers every command from that state. Used by the tests and the start class.
 */
package flushingdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.Zenritro.RopulseDM.Ropuls;
import com.Zenritro.RopulseDM.rpRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class FlushingDevice {

	private final String address;
	private final String name;
	private volatile long clockOffset;
	private final List<rpRecord> records;
	private final boolean busy;
	private final int[] liveReadings;

	private BluetoothDevice device;
	private Application application;
	private List<rpRecord> sending;
	private int next;
	private boolean streaming;

	public FlushingDevice(String address, String name, DateTime clock, List<rpRecord> records, boolean busy, int... liveReadings) {
		this.address = address;
		this.name = name;
		this.clockOffset = clock.getMillis() - System.currentTimeMillis();
		this.records = new ArrayList<rpRecord>(records);
		this.busy = busy;
		this.liveReadings = liveReadings;
	}

	/** Pairs the device with the phone's adapter and starts answering on the shared socket. */
	public BluetoothDevice pair() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		final BluetoothSocket first = freshSocket();
		// Ends with the test that paired it: each test has its own application.
		application = RuntimeEnvironment.getApplication();
		Thread thread = new Thread() {
			@Override
			public void run() {
				BluetoothSocket socket = first;
				try {
					while (serve(socket))
						socket = freshSocket();
				} catch (Exception e) {
					// the test is over
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return device;
	}

	public DateTime getClock() {
		return new DateTime(System.currentTimeMillis() + clockOffset);
	}

	/** Stores a record, as a flushing run on the device does. */
	public synchronized void addRecord(rpRecord record) {
		records.add(record);
	}

	public synchronized List<rpRecord> getRecords() {
		return new ArrayList<rpRecord>(records);
	}

	private boolean current() {
		return RuntimeEnvironment.getApplication() == application;
	}

	private BluetoothSocket freshSocket() throws IOException {
		ShadowBluetoothDevice.reset();
		return device.createRfcommSocketToServiceRecord(Ropuls.SERIAL_PORT);
	}

	/** Answers one connection until the phone closes it, then hangs up; false once the test is over. */
	private boolean serve(BluetoothSocket socket) throws Exception {
		while (!socket.isConnected()) {
			if (!current())
				return false;
			Thread.sleep(5);
		}
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		streaming = false;
		for (int reading = 0; socket.isConnected() && current(); ) {
			if (in.available() >= 10) {
				answer(in.readByte(), in.readByte(), in.readLong(), out);
			} else if (streaming && liveReadings.length > 0) {
				// live mode: the readings, over and over, until the phone hangs up
				out.writeByte(Ropuls.ANSWER_LIVE);
				out.writeInt(liveReadings[reading++ % liveReadings.length]);
				Thread.sleep(50);
			} else {
				Thread.sleep(5);
			}
			out.flush();
		}
		out.close();
		return current();
	}

	private synchronized void answer(byte command, byte flags, long argument, DataOutputStream out) throws IOException {
		switch (command) {
			case Ropuls.CMD_GET_TIME:
				out.writeByte(Ropuls.ANSWER_TIME);
				out.writeLong(getClock().getMillis());
				break;
			case Ropuls.CMD_SET_TIME:
			case Ropuls.CMD_KEEP_TIME:
				if (command == Ropuls.CMD_SET_TIME)
					clockOffset = argument - System.currentTimeMillis();
				if (busy) {
					out.writeByte(Ropuls.ANSWER_BUSY);
				} else if ((flags & 1) != 0) {
					records.clear();
					out.writeByte(Ropuls.ANSWER_DELETED_ALL);
				} else {
					sending = new ArrayList<rpRecord>(records);
					Collections.sort(sending);
					next = 0;
					sendNext(out);
				}
				break;
			case Ropuls.CMD_NEXT:
				next++;
				sendNext(out);
				break;
			case Ropuls.CMD_LIVE:
				streaming = true;
				break;
		}
	}

	private void sendNext(DataOutputStream out) throws IOException {
		if (sending == null || next >= sending.size()) {
			out.writeByte(Ropuls.ANSWER_END);
			return;
		}
		rpRecord record = sending.get(next);
		out.writeByte(Ropuls.ANSWER_RECORD);
		out.writeLong(record.getStart().getMillis());
		out.writeLong(record.getEnd().getMillis());
		out.writeInt(record.getLiter());
		out.writeInt(record.getMaxliter());
		out.writeByte(record.getTyp());
	}
}
