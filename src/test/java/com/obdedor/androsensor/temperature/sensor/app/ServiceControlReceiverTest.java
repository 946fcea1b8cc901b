/*
 * Sends broadcasts, either the STARTREC action or SMS_RECEIVED carrying a PDU built from text. It
 * runs the main looper and inspects the next service start requested. The SMS cases show a
 * case-insensitive "androsensor" keyword, an optional interval and duration in seconds turned into
 * milliseconds, and no start at all without the keyword.
 */
package com.obdedor.androsensor.temperature.sensor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlReceiverTest {

	/**
	 * Prefix of the app's custom actions; STARTREC and STOPREC are appended to it.
	 */
	static final String APP = "com.obdedor.androsensor.temperature.sensor.app.";

	@Test
	public void startRecBroadcastStartsRecorder() {
		Intent started = broadcast(new Intent(APP + "STARTREC"));
		assertEquals(SensorRecorderService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("startrec", false));
	}

	@Test
	public void smsStartSetsIntervalAndDuration() {
		// 2.5 s becomes 2500 ms and 60 s becomes 60000 ms.
		Intent started = sms("AndroSensor start 2.5 60");
		assertTrue(started.getBooleanExtra("startrec", false));
		assertEquals(2500, started.getIntExtra("setinterval", 0));
		assertEquals(60000, started.getIntExtra("setduration", 0));
	}

	@Test
	public void smsStartWithIntervalAlone() {
		Intent started = sms("androsensor start 5");
		assertEquals(5000, started.getIntExtra("setinterval", 0));
		// With no duration the extra is absent, so the service keeps its previous duration.
		assertFalse(started.hasExtra("setduration"));
	}

	@Test
	public void smsStartReachesRunningRecorder() {
		markRecorderRunning();
		assertTrue(sms("androsensor start").getBooleanExtra("startrec", false));
	}

	@Test
	public void smsStopStopsRunningRecorder() {
		markRecorderRunning();
		assertTrue(sms("androsensor stop").getBooleanExtra("stoprec", false));
	}

	@Test
	public void smsWithoutKeywordStartsNothing() {
		// Returns null because no service start was requested.
		assertNull(sms("please start"));
	}

	/** A received SMS as the radio hands it on: an empty SMSC address, then the DELIVER TPDU. */
	static byte[] pdu(String text) {
		byte[] tpdu = SmsMessage.getSmsPdu(0, SmsManager.STATUS_ON_ICC_READ, null, "5550100", text, 0L).encodedMessage;
		// One extra leading byte, left at Java's default, holds the SMSC part; the TPDU is copied
		// in from index 1.
		byte[] pdu = new byte[tpdu.length + 1];
		System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
		return pdu;
	}

	/**
	 * Fakes the ActivityManager's running-services list so it holds only the recorder.
	 */
	static void markRecorderRunning() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SensorRecorderService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
	}

	static Intent sms(String text) {
		return broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu(text) }));
	}

	static Intent broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Receivers run through the main looper, so the queue must be idled before the started
		// service can be read; null means none was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
