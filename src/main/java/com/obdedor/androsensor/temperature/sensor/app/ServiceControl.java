package com.obdedor.androsensor.temperature.sensor.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

/**
 * This class is an "invisible Activity" that is used to allow external apps to
 * control the sensor recording service via intents or a configurable shortcut,
 * using the "startActivityForResult(Intent)" call.
 * 
 * @see RecordingStarter
 * @see RecordingStopper
 */
public class ServiceControl extends Activity {


	boolean isrecording = false;

	boolean isbound = false;

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	Messenger mService = null;

	public static SensorValuesPool vpool = SensorValuesPool
			.getInstance();

	ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("AndroSensor", "connected to service");
			// This is called when the connection with the service has been
			// established, giving us a messenger to communicate with it.
			mService = new Messenger(service);

			try {
				// register this client
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
				e.printStackTrace();
			}
			try {
				// ask for the current recording status
				Message msg = Message.obtain(null, 5);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// In this case the service has crashed before we could even do
				// anything with it
				e.printStackTrace();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed
			isbound = false;
			Log.d("AndroSensor", "disconnected from service");
		}
	};

	Intent serviceintent;

	String mAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAction = getIntent().getAction();

		// check if AndroSensor folder exists on external storage
		File f = new File(Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.app_name));
		if (f.exists()) {
			if (!f.isDirectory()) {
				f.delete();
				f.mkdir();
			}
		} else {
			boolean success = f.mkdir();
			if (success) {
				Log.d("AndroSensor", "AndroSensor directory created successfully.");
			} else {
				Log.w("AndroSensor", "An error occured while creating AndroSensor directory.");
			}
		}

		vpool = SensorValuesPool.getInstance();

		serviceintent = new Intent(this, SensorRecorderService.class);

		if (!this.isRecorderServiceRunning()) {
			startService(serviceintent);
		}

		isbound = bindService(serviceintent, mConnection,
				Context.BIND_AUTO_CREATE);

		setResult(RESULT_OK, new Intent());

	}

	private void performAction(String action) {
		if (action.equalsIgnoreCase("com.obdedor.androsensor.temperature.sensor.app.STARTREC")) {
			if (isbound) {

				// start recording
				Message msg = Message.obtain(null, 3);

				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}
		} else if (action.equalsIgnoreCase("com.obdedor.androsensor.temperature.sensor.app.STOPREC")) {
			if (isbound && this.isRecorderServiceRunning()) {
				// stop recording
				Message msg = Message.obtain(null, 4);

				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			}

		}
		this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// unregister this client
			Message msg = Message.obtain(null, 9);
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		try {
			unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			// not bound: the binding failed or an earlier pause released it
			e.printStackTrace();
		}
	}

	private boolean isRecorderServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (SensorRecorderService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// recording status reply
			case 5:
				if (msg.arg1 == 0) {
					isrecording = false;
				} else {
					isrecording = true;
				}

				performAction(mAction);

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}
}
