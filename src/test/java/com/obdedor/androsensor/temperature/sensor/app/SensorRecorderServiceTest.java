/*
 * Drives the recorder under Robolectric with fake sensors from ShadowSensorManager. Recording is
 * started either through the ServiceControl activity against a bound service or through an SMS
 * start intent. The main looper clock is then advanced to fire the row timer. Each test reads the
 * single CSV file back from external storage.
 */
package com.obdedor.androsensor.temperature.sensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorRecorderServiceTest {

	final Context app = RuntimeEnvironment.getApplication();

	final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));

	/**
	 * Idling 2500 ms fires rows at 1000 and 2000, giving header plus 2 lines; index 16 is the
	 * temperature column after time, accelerometer 1-3, gyroscope 4-6, light 7, magnetic 8-10,
	 * orientation 11-13, pressure 14 and proximity 15.
	 */
	@Test
	public void serviceControlStartRecRecordsReadingsEveryInterval() throws Exception {
		Sensor temperature = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
		bindService();
		Activity control = control("STARTREC");
		assertEquals(Activity.RESULT_OK, shadowOf(control).getResultCode());
		assertTrue(control.isFinishing());

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(temperature, new float[] { 21.5f }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		idle(Duration.ofMillis(2500));

		List<String> rows = rows();
		assertEquals(3, rows.size());
		assertEquals(SensorRecorderService.CSV_HEADER, rows.get(0));
		String[] row = rows.get(2).split(",");
		assertEquals("2000", row[0]);
		assertEquals("1.0,2.0,3.0", row[1] + "," + row[2] + "," + row[3]);
		assertEquals("21.5", row[16]);
	}

	@Test
	public void recordingStopsItselfAfterDuration() throws Exception {
		addSensor(Sensor.TYPE_LIGHT);
		// "1 3" becomes interval 1000 ms and duration 3000 ms, so rows at 1000, 2000 and 3000 stop
		// the service; header plus 3 rows gives 4 lines.
		Intent started = ServiceControlReceiverTest.sms("androsensor start 1 3");
		SensorRecorderService service = Robolectric.buildService(SensorRecorderService.class, started)
				.create().startCommand(0, 1).get();

		idle(Duration.ofSeconds(5));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(sensors.hasListener(service));
		assertEquals(4, rows().size());
	}

	@Test
	public void serviceControlStopRecStopsRunningService() {
		addSensor(Sensor.TYPE_LIGHT);
		SensorRecorderService service = bindService();
		control("STARTREC");
		assertTrue(sensors.hasListener(service));

		// Lists the recorder among the running services before STOPREC is sent, as in the receiver
		// test for stopping a running recorder.
		ServiceControlReceiverTest.markRecorderRunning();
		control("STOPREC");
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(sensors.hasListener(service));
	}

	Sensor addSensor(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		sensors.addSensor(sensor);
		return sensor;
	}

	/**
	 * Registers this instance's Messenger binder for binds to the recorder component, so a bind
	 * from the control activity reaches it.
	 */
	SensorRecorderService bindService() {
		SensorRecorderService service = Robolectric.buildService(SensorRecorderService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, SensorRecorderService.class), service.onBind(null));
		return service;
	}

	Activity control(String action) {
		Activity control = Robolectric.buildActivity(ServiceControl.class, new Intent(ServiceControlReceiverTest.APP + action)).setup().get();
		// Runs tasks already posted, such as the bind and the sent message, without advancing the
		// clock.
		idle(Duration.ZERO);
		return control;
	}

	static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	static List<String> rows() throws Exception {
		// The folder name must equal the app_name string the service uses; exactly one recording
		// file is expected.
		File[] files = new File(Environment.getExternalStorageDirectory(), "AndroSensor").listFiles();
		assertEquals(1, files.length);
		return Files.readAllLines(files[0].toPath());
	}
}
