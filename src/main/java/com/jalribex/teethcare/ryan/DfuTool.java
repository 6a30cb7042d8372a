/*
 * Finds a device advertising a DFU-target name over Bluetooth LE and flashes the zip at the given
 * path onto it with the Nordic DFU library. startScan(true) starts a scan that stops itself after
 * 20 seconds. The first scan result whose name matches stops the scan and calls startDfu, which
 * registers mDfuProgressListener and starts DfuService. That listener turns library events into
 * ints for the caller's DfuStateListener. The scan callback, the timeout Runnable and startScan
 * share the isScanning flag and mHandler.
 */
package com.jalribex.teethcare.ryan;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.jalribex.teethcare.dfu.DfuService;
import com.jalribex.teethcare.utils.Tools;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuTool {

	/**
	 * Only the scope and size keys are written, in startDfu, into the default shared preferences.
	 */
	private static final String PREFS_FILE_SIZE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SIZE";
	private static final String PREFS_FILE_TYPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_TYPE";
	private static final String PREFS_FILE_SCOPE = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_SCOPE";
	private static final String PREFS_DEVICE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_DEVICE_NAME";
	private static final String PREFS_FILE_NAME = "no.nordicsemi.android.nrftoolbox.dfu.PREFS_FILE_NAME";

	/**
	 * Matched as a substring of the lowercased advertised name, so "DfuTarg" and "MyDfuTarget"
	 * both match.
	 */
	private static final String DFU_BC_NAME = "dfutarg"; // lower case
														 // bluetooth name

	Context mContext;
	BluetoothAdapter mBluetoothAdapter = null;
	String mFirmwarePath;
	/**
	 * True from startScan(true) until the timeout or startScan(false); the scan callback ignores
	 * matches while it is false.
	 */
	boolean isScanning = false;

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan records without a decodable name give null and are skipped.
			String deviceName = Tools.decodeDeviceName(scanRecord);
			if (deviceName == null) {
				return;
			}
			if (deviceName.toLowerCase().contains(DFU_BC_NAME)) {
				// The first match clears this flag through startScan(false), so later results for
				// any matching device return here instead of starting a second update.
				if (isScanning == false) {
					return;
				}
				startScan(false);
				startDfu(device);
			}
		}
	};

	/**
	 * mHandler is created with new Handler() as a field initializer, so the constructor must run
	 * on a thread with a Looper; the scan timeout runs on that thread.
	 */
	public DfuTool(Context context, String path, DfuStateListener listener) {
		mContext = context;
		mFirmwarePath = path;
		mDfuStateListener = listener;

		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is read once here; startScan and the timeout both use this instance.
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	public void startScan(boolean enable) {
		// An earlier scan's pending timeout goes, so it cannot stop this scan early.
		mHandler.removeCallbacksAndMessages(null);
		if (enable) {
			// The timeout stops the scan and clears isScanning after 20000 ms if no matching
			// device was found.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback); // stop scanning after 20 seconds
					isScanning = false;
				}
			}, 20000);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			isScanning = true;
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			isScanning = false;
		}
	}

	Handler mHandler = new Handler();

	private void startDfu(BluetoothDevice device) {
		// Registered on every start and removed in onDfuCompleted, onDfuAborted and onError, so
		// each run has one registration.
		DfuServiceListenerHelper.registerProgressListener(mContext, mDfuProgressListener);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		final SharedPreferences.Editor editor = preferences.edit();
		final File file = new File(mFirmwarePath);
		editor.putString(PREFS_FILE_SCOPE, "All");
		// File.length() gives 0 for a missing file, so the stored size is then "0"; it is kept as
		// a decimal string.
		editor.putString(PREFS_FILE_SIZE, file.length() + "");
		editor.apply();
		// The DFU target is addressed by the MAC address of the device seen in the scan, keeping
		// its advertised name.
		final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress()).setDeviceName(device.getName())
				.setKeepBond(false).setForceDfu(false).setPacketsReceiptNotificationsEnabled(false)
				.setPacketsReceiptNotificationsValue(12)
				.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
		starter.setZip(Uri.fromFile(new File(mFirmwarePath)), null);

		starter.start(mContext, DfuService.class);
	}

	/**
	 * Maps library events onto one int channel: 0 to 100 for percent, 101 on completion, 103 on
	 * abort or error. Each of those three ends the update, so it unregisters the listener.
	 */
	private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(final String deviceAddress) {
		}

		@Override
		public void onDfuProcessStarting(final String deviceAddress) {
			if (mDfuStateListener != null) {
				mDfuStateListener.onStateChange(DfuTool.PROGRESS_READY);
			}
		}

		@Override
		public void onDeviceDisconnecting(final String mDeviceAddress) {
		}

		@Override
		public void onDfuCompleted(final String deviceAddress) {
			DfuServiceListenerHelper.unregisterProgressListener(mContext, this);
			if (mDfuStateListener != null) {
				mDfuStateListener.onStateChange(DfuTool.PROGRESS_FINISHED);
			}
		}

		@Override
		public void onDfuAborted(final String deviceAddress) {
			DfuServiceListenerHelper.unregisterProgressListener(mContext, this);
			if (mDfuStateListener != null) {
				mDfuStateListener.onStateChange(DfuTool.PROGRESS_FAILED);
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final NotificationManager manager = (NotificationManager) mContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// Clears the library's DFU notification 200 ms after the abort, on the Looper
					// of the thread that ran this callback.
					manager.cancel(DfuBaseService.NOTIFICATION_ID);
				}
			}, 200);
		}

		@Override
		public void onProgressChanged(final String deviceAddress, final int percent, final float speed,
				final float avgSpeed, final int currentPart, final int partsTotal) {
			if (mDfuStateListener != null) {
				// The percent goes through unchanged, so 0 percent and PROGRESS_READY arrive as
				// the same value.
				mDfuStateListener.onStateChange(percent);
			}
		}

		@Override
		public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
			DfuServiceListenerHelper.unregisterProgressListener(mContext, this);
			if (mDfuStateListener != null) {
				mDfuStateListener.onStateChange(DfuTool.PROGRESS_FAILED);
			}

			// Cancel the DFU notification after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(DfuBaseService.NOTIFICATION_ID);
				}
			}, 200);
		}

		@Override
		public void onEnablingDfuMode(final String deviceAddress) {
		}

		@Override
		public void onFirmwareValidating(final String deviceAddress) {
		}
	};

	/**
	 * May be null; every callback checks it before use.
	 */
	DfuStateListener mDfuStateListener;

	public interface DfuStateListener {
		void onStateChange(int state);
	}

	public static final int PROGRESS_READY = 0;
	public static final int PROGRESS_DFU_PREPARE = -2;
	public static final int PROGRESS_DFU_FAILD = -3;
	public static final int PROGRESS_FINISHED = 101;
	public static final int PROGRESS_FAILED = 103;

}
