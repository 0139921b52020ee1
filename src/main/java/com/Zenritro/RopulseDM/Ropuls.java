package com.Zenritro.RopulseDM;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * The Bluetooth link to the flushing device, over RFCOMM with the serial-port UUID. Everything
 * the device says is posted to the handler with the message numbers of SyncActivity and
 * LiveActivity.
 *
 * Phone to device, 10 bytes a command: the command byte, a flags byte (1 = delete mode) and a
 * big-endian 8-byte argument.
 *   0x04 send your clock; 0x01 set your clock to the argument (ms since the epoch, the phone's
 *   clock), 0x07 keep your clock: after either the device answers busy, or in delete mode deletes
 *   all its records, or else sends its newest record; 0x03 the last record is stored, send the
 *   next; 0x08 stream live readings.
 * Device to phone, a type byte and its payload (big-endian):
 *   0x04 clock: 8 bytes ms since the epoch; 0x02 record: start and end (8 bytes ms each), liter
 *   and maxliter (4 bytes each), typ (1 byte); 0x03 no more records; 0x06 busy; 0x07 all records
 *   deleted; 0x08 live reading: 4 bytes, litres per minute.
 */
public class Ropuls {

	public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final byte CMD_SET_TIME = 0x01;
	public static final byte CMD_NEXT = 0x03;
	public static final byte CMD_GET_TIME = 0x04;
	public static final byte CMD_KEEP_TIME = 0x07;
	public static final byte CMD_LIVE = 0x08;

	public static final int ANSWER_RECORD = 0x02;
	public static final int ANSWER_END = 0x03;
	public static final int ANSWER_TIME = 0x04;
	public static final int ANSWER_BUSY = 0x06;
	public static final int ANSWER_DELETED_ALL = 0x07;
	public static final int ANSWER_LIVE = 0x08;

	private final Context context;
	private final Handler handler;
	private boolean liveMode = false;
	private boolean deleteMode = false;
	private Link link = null;

	public Ropuls(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void setLiveMode(boolean liveMode) {
		this.liveMode = liveMode;
	}

	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	/** Connects on a worker thread and returns at once. */
	public synchronized void connect(BluetoothDevice device) {
		stop();
		link = new Link(device);
		link.start();
	}

	public synchronized void stop() {
		if (link != null) {
			link.close();
			link = null;
		}
	}

	public synchronized void SendCommand(byte command, int value) {
		if (link != null)
			link.send(command, command == CMD_SET_TIME ? System.currentTimeMillis() : value);
	}

	private void post(int what, Object obj, String key, String text) {
		Message msg = handler.obtainMessage(what, obj);
		if (key != null) {
			Bundle bundle = new Bundle();
			bundle.putString(key, text);
			msg.setData(bundle);
		}
		msg.sendToTarget();
	}

	private class Link extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket = null;
		private DataOutputStream out = null;
		private volatile boolean closed = false;

		Link(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			DataInputStream in;
			try {
				socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
				socket.connect();
				in = new DataInputStream(socket.getInputStream());
				synchronized (this) {
					out = new DataOutputStream(socket.getOutputStream());
				}
			} catch (Exception e) {
				if (!closed)
					post(SyncActivity.MESSAGE_TOAST, null, SyncActivity.TOAST, context.getString(R.string.unable_to_connect));
				return;
			}
			if (closed) {
				close();
				return;
			}
			post(SyncActivity.MESSAGE_DEVICE_NAME, null, SyncActivity.DEVICE_NAME, device.getName());
			if (liveMode)
				send(CMD_LIVE, 0);
			try {
				while (true) {
					int type = in.readUnsignedByte();
					if (type == ANSWER_TIME) {
						post(SyncActivity.MESSAGE_TIME, new DateTime(in.readLong()), null, null);
					} else if (type == ANSWER_RECORD) {
						rpRecord record = new rpRecord();
						record.setStart(new DateTime(in.readLong()));
						record.setEnd(new DateTime(in.readLong()));
						record.setLiter(in.readInt());
						record.setMaxliter(in.readInt());
						record.setTyp(in.readUnsignedByte());
						post(SyncActivity.MESSAGE_DATA, record, null, null);
					} else if (type == ANSWER_END) {
						post(SyncActivity.MESSAGE_DATA_END, null, null, null);
					} else if (type == ANSWER_BUSY) {
						post(SyncActivity.MESSAGE_BUSY, null, null, null);
					} else if (type == ANSWER_DELETED_ALL) {
						post(SyncActivity.MESSAGE_DELETED_ALL, null, null, null);
					} else if (type == ANSWER_LIVE) {
						Message msg = handler.obtainMessage(LiveActivity.MESSAGE_LIVE_DATA);
						msg.getData().putInt(LiveActivity.LIVE_DATA, in.readInt());
						msg.sendToTarget();
					}
				}
			} catch (IOException e) {
				if (!closed)
					post(SyncActivity.MESSAGE_TOAST, null, SyncActivity.TOAST, context.getString(R.string.connection_lost));
			}
		}

		synchronized void send(byte command, long value) {
			if (out == null)
				return;
			try {
				out.writeByte(command);
				out.writeByte(deleteMode ? 1 : 0);
				out.writeLong(value);
				out.flush();
			} catch (IOException e) {
				post(SyncActivity.MESSAGE_TOAST, null, SyncActivity.TOAST, context.getString(R.string.connection_lost));
			}
		}

		void close() {
			closed = true;
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}
	}
}
