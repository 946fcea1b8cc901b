/*
 * Records the device's sensor readings into a timestamped CSV file. Each sensor callback
 * overwrites the latest values in the shared SensorValuesPool. A main-thread timer snapshots that
 * pool once per interval and appends one row, stamped with milliseconds since the start. Recording
 * starts and stops through extras on the starting intent or through Messenger codes from bound
 * clients. startRecording opens the file, writes the header, registers the listeners and schedules
 * the first row; stopRecording undoes those steps and stops the service.
 */
package com.obdedor.androsensor.temperature.sensor.app;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This service records the sensor readings into SensorValuesPool and writes
 * them to a CSV file, one row every interval. It is controlled through the
 * "startrec", "stoprec", "setinterval" and "setduration" extras of the intent
 * that starts it, or through the messages of the clients bound to it.
 * 
 * @see ServiceControl
 * @see ServiceControlReceiver
 */
public class SensorRecorderService extends Service implements
		SensorEventListener {

	/**
	 * Sensors to listen to; onStartCommand-driven recording registers the default sensor of each
	 * type that exists, and each type has a case in onSensorChanged.
	 */
	static final int[] SENSOR_TYPES = { Sensor.TYPE_ACCELEROMETER,
			Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT,
			Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION,
			Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY,
			Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_TEMPERATURE,
			Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_LINEAR_ACCELERATION,
			Sensor.TYPE_GRAVITY };

	/**
	 * Column order must match the values array in writeRow: time first, then 23 readings; the
	 * ambient and legacy temperature sensors share one column.
	 */
	static final String CSV_HEADER = "time_ms,accelerometer_x,accelerometer_y,accelerometer_z,"
			+ "gyroscope_x,gyroscope_y,gyroscope_z,light,magnetic_x,magnetic_y,magnetic_z,"
			+ "orientation_x,orientation_y,orientation_z,pressure,proximity,temperature,humidity,"
			+ "linear_acceleration_x,linear_acceleration_y,linear_acceleration_z,"
			+ "gravity_x,gravity_y,gravity_z";

	/**
	 * Shared singleton, so readings and the client list are visible to other code holding the same
	 * pool.
	 */
	SensorValuesPool vpool = SensorValuesPool.getInstance();

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Created with the service, so rows are written on the main looper, the same thread as handler
	 * messages.
	 */
	final Handler mTimer = new Handler();

	boolean isrecording = false;

	/**
	 * Milliseconds between rows; overwritten by the "setinterval" extra.
	 */
	int interval = 1000;

	/**
	 * Milliseconds after which recording ends; 0 means no limit.
	 */
	int duration = 0;

	/**
	 * Uptime at the start; row times are measured from here.
	 */
	long starttime;

	PrintWriter mWriter;

	/**
	 * Example: interval 1000 and duration 3000 give rows at about 1000, 2000 and 3000; the third
	 * meets time >= duration and stops, so the file holds the header plus 3 rows.
	 */
	Runnable mRowWriter = new Runnable() {
		public void run() {
			long time = writeRow();
			// the row at or after the end of the duration is the last one
			if (duration > 0 && time >= duration) {
				stopRecording();
			} else {
				// Each delay counts from when this row ran, not from a fixed grid.
				mTimer.postDelayed(this, interval);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Settings are read before start, so one intent can set interval, duration and start
			// together; missing extras keep the current values.
			interval = intent.getIntExtra("setinterval", interval);
			duration = intent.getIntExtra("setduration", duration);
			if (intent.getBooleanExtra("startrec", false)) {
				startRecording();
			}
			// Checked after start, so an intent with both flags ends stopped.
			if (intent.getBooleanExtra("stoprec", false)) {
				stopRecording();
			}
		}
		// A sticky restart may deliver a null intent, which the null check above handles.
		return START_STICKY;
	}

	void startRecording() {
		// A second start while recording would open another file and register the listeners twice,
		// so it is ignored.
		if (isrecording) {
			return;
		}
		File f = new File(Environment.getExternalStorageDirectory() + "/"
				+ getString(R.string.app_name), new SimpleDateFormat(
				"yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".csv");
		try {
			// Autoflush makes each println reach the file at once, so rows can be read while
			// recording continues.
			mWriter = new PrintWriter(new FileWriter(f), true);
		} catch (IOException e) {
			Log.w("AndroSensor", "An error occured while creating " + f, e);
			// The service stops on a failed open; isrecording stays false, so a later start can
			// try again.
			stopSelf();
			return;
		}
		mWriter.println(CSV_HEADER);
		isrecording = true;
		starttime = SystemClock.uptimeMillis();

		SensorManager manager = (SensorManager) getSystemService(SENSOR_SERVICE);
		for (int type : SENSOR_TYPES) {
			// Missing sensors are skipped; their columns keep whatever the pool already holds.
			Sensor sensor = manager.getDefaultSensor(type);
			if (sensor != null) {
				manager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		// The first row comes one interval after the start, not immediately.
		mTimer.postDelayed(mRowWriter, interval);
		Log.d("AndroSensor", "Recording to " + f);
	}

	/**
	 * Stops the recording and the service: a service that does not record is
	 * not running.
	 */
	void stopRecording() {
		// The guard makes repeated stops harmless, but stopSelf runs even when nothing was
		// recording.
		if (isrecording) {
			isrecording = false;
			((SensorManager) getSystemService(SENSOR_SERVICE))
					.unregisterListener(this);
			// Removing the pending row first keeps the timer from writing to the closed writer.
			mTimer.removeCallbacks(mRowWriter);
			mWriter.close();
		}
		stopSelf();
	}

	/**
	 * Writes one CSV row of the current values.
	 * 
	 * @return the ms since the start of the recording
	 */
	long writeRow() {
		SensorValuesPool p = vpool;
		float[] values = { p.AccelerometerXValue, p.AccelerometerYValue,
				p.AccelerometerZValue, p.GyroskopeXValue, p.GyroskopeYValue,
				p.GyroskopeZValue, p.LightValue, p.MagneticXValue,
				p.MagneticYValue, p.MagneticZValue, p.OrientationXValue,
				p.OrientationYValue, p.OrientationZValue, p.PressureValue,
				p.ProximityValue, p.TemperatureValue, p.HumidityValue,
				p.LinearAccelerationXValue, p.LinearAccelerationYValue,
				p.LinearAccelerationZValue, p.GravityXValue, p.GravityYValue,
				p.GravityZValue };
		// Float values print through Float.toString, so 1 becomes "1.0" and 21.5 stays "21.5".
		long time = SystemClock.uptimeMillis() - starttime;
		StringBuilder row = new StringBuilder().append(time);
		for (float value : values) {
			row.append(',').append(value);
		}
		mWriter.println(row);
		return time;
	}

	/**
	 * Only the newest event per sensor survives until the next row; intermediate events are
	 * overwritten.
	 */
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			vpool.AccelerometerXValue = v[0];
			vpool.AccelerometerYValue = v[1];
			vpool.AccelerometerZValue = v[2];
			break;
		case Sensor.TYPE_GYROSCOPE:
			vpool.GyroskopeXValue = v[0];
			vpool.GyroskopeYValue = v[1];
			vpool.GyroskopeZValue = v[2];
			break;
		case Sensor.TYPE_LIGHT:
			vpool.LightValue = v[0];
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			vpool.MagneticXValue = v[0];
			vpool.MagneticYValue = v[1];
			vpool.MagneticZValue = v[2];
			break;
		case Sensor.TYPE_ORIENTATION:
			vpool.OrientationXValue = v[0];
			vpool.OrientationYValue = v[1];
			vpool.OrientationZValue = v[2];
			break;
		case Sensor.TYPE_PRESSURE:
			vpool.PressureValue = v[0];
			break;
		case Sensor.TYPE_PROXIMITY:
			vpool.ProximityValue = v[0];
			break;
		case Sensor.TYPE_AMBIENT_TEMPERATURE:
		case Sensor.TYPE_TEMPERATURE:
			vpool.TemperatureValue = v[0];
			break;
		case Sensor.TYPE_RELATIVE_HUMIDITY:
			vpool.HumidityValue = v[0];
			break;
		case Sensor.TYPE_LINEAR_ACCELERATION:
			vpool.LinearAccelerationXValue = v[0];
			vpool.LinearAccelerationYValue = v[1];
			vpool.LinearAccelerationZValue = v[2];
			break;
		case Sensor.TYPE_GRAVITY:
			vpool.GravityXValue = v[0];
			vpool.GravityYValue = v[1];
			vpool.GravityZValue = v[2];
			break;
		default:
			break;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 1 and 9 add and remove the reply Messenger in the pool's client list, 5
			// replies with arg1 1 if recording and 0 otherwise, and 3 and 4 start and stop; any
			// other code goes to the base Handler.
			switch (msg.what) {
			// register a client
			case 1:
				vpool.mClients.add(msg.replyTo);
				break;
			// unregister a client
			case 9:
				vpool.mClients.remove(msg.replyTo);
				break;
			// recording status request
			case 5:
				try {
					msg.replyTo.send(Message.obtain(null, 5, isrecording ? 1
							: 0, 0));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			// start recording
			case 3:
				startRecording();
				break;
			// stop recording
			case 4:
				stopRecording();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
}
