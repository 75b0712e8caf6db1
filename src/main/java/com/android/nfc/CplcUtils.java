/*
 * Reads a data block from the first secure element reader through the OMAPI service and hands it
 * on as an uppercase hex string. init connects the service, and its connect callback runs getCplc,
 * which sends a fixed command on a logical channel and reports the result to the listener. Hex
 * helpers convert the command and response.
 */
package com.android.nfc;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CplcUtils {

	private SEService seService;

	private Executor executor;

	private Context context;

	private OnCplcAttachListener listener;

	private static final String TAG = "CplcUtils";

	private static final String COMMAND_CPLC = "80CA9F7F00";

	/**
	 * The executor runs SEService callbacks, so onConnected and the read it triggers run on this
	 * single background thread.
	 */
	public CplcUtils(Context context) {
		executor = Executors.newSingleThreadExecutor();
		this.context = context;
	}

	/**
	 * Connecting is asynchronous, and the callback discards getCplc's return value, so register
	 * the listener before calling this.
	 */
	public void init() {
		seService = new SEService(context, executor, new SEService.OnConnectedListener() {

			@Override
			public void onConnected() {
				getCplc();
			}
		});
	}

	public String getCplc() {
		String cplc = "";
		// Without a connected service, a status message is returned and the listener is not
		// called.
		if (seService != null && seService.isConnected()) {
			Reader[] readers = seService.getReaders();
			if (readers == null || readers.length == 0) {
				cplc = "reader is null";
				if (listener != null) {
					listener.onCplcAttached("");
				}
				return cplc;
			}
			Session session = null;
			try {
				session = readers[0].openSession();
				Channel channel = session.openLogicalChannel(null);
				if (channel != null) {
					byte[] response = channel.transmit(toByteArray(COMMAND_CPLC));
					cplc = toHexString(response);
					// Strip the trailing status word (SW1 SW2)
					if (cplc.length() > 4 && cplc.endsWith("9000")) {
						// For example, "ABCD9000" becomes "ABCD"; a response that is only "9000"
						// or has any other ending becomes "".
						cplc = cplc.substring(0, cplc.length() - 4);
					} else {
						cplc = "";
					}
					if (listener != null) {
						listener.onCplcAttached(cplc);
					}
					channel.close();
					session.close();
				}
			} catch (IOException e) {
				// Closes any channels left open in the session before closing it.
				if (session != null && !session.isClosed()) {
					session.closeChannels();
					session.close();
				}
				e.printStackTrace();
				cplc = e.getMessage();
				if (listener != null) {
					listener.onCplcAttached("");
				}
			} finally {
				// The service is shut down on every path past the reader check, so another read
				// needs a new init.
				seService.shutdown();
			}
		} else {
			cplc = "seService init fail";
		}
		return cplc;
	}

	/**
	 * Returns this so the call can be chained, e.g. with init.
	 */
	public CplcUtils setCplcAttachListener(OnCplcAttachListener listener) {
		this.listener = listener;
		return this;
	}

	public interface OnCplcAttachListener {
		public void onCplcAttached(String cplc);
	}

	/**
	 * Two hex digits make each byte, e.g. "0A1F" gives {0x0A, 0x1F}; null or shorter than two
	 * characters gives null.
	 */
	public static byte[] toByteArray(String hexString) {
		if (hexString == null) {
			return null;
		}
		if (hexString.length() < 2) {
			return null;
		} else {
			byte[] response = new byte[hexString.length() / 2];
			for (int i = 0; i < response.length; i++) {
				response[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
			}
			return response;
		}
	}

	public static String toHexString(byte[] data) {
		if (data == null) {
			return null;
		}
		int len = data.length;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < len; i++) {
			// Values below 16 get a leading zero, e.g. {0x05, 0xAB} gives "05AB".
			if ((data[i] & 0xFF) < 16) {
				buffer.append("0" + Integer.toHexString(data[i] & 0xFF));
			} else {
				buffer.append(Integer.toHexString(data[i] & 0xFF));
			}
		}
		return buffer.toString().toUpperCase();
	}

}
