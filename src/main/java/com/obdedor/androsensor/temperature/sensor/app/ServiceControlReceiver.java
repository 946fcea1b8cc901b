/*
 * Turns broadcasts into commands for SensorRecorderService: an explicit start or stop action, or
 * an incoming SMS whose first part contains "androsensor" and "start" or "stop". A start message
 * may add an interval and a duration, converted to milliseconds. Once an action is chosen, it
 * makes sure the app's folder on external storage exists, then calls startService with a startrec
 * or stoprec extra; a stop is sent only while the service is already running.
 */
package com.obdedor.androsensor.temperature.sensor.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class allows to start/stop logging by responding to SMS messages.<br/>
 */

public class ServiceControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ANDROSENSOR RECEIVER", "AndroSensor receiver triggered.");
		// Stays empty unless a recognised action or SMS command is found.
		String action = "";
		int duration = 0;
		int interval = 0;

		if (intent.getAction() != null) {
			if (intent.getAction().equalsIgnoreCase("com.obdedor.androsensor.temperature.sensor.app.STARTREC")) {
				action = "startRecording";
			} else if (intent.getAction().equalsIgnoreCase("com.obdedor.androsensor.temperature.sensor.app.STOPREC")) {
				action = "stopRecording";
			}
		}

		// Calling equalsIgnoreCase on the constant lets a null action fail the test instead of
		// throwing.
		if ("android.provider.Telephony.SMS_RECEIVED".equalsIgnoreCase(
				intent.getAction())) {
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			if (bundle != null) {
				// extract SMS message from intent
				Object[] pdus = (Object[]) bundle.get("pdus");
				// One SmsMessage is built per PDU, but only the first one's body is inspected
				// below.
				msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				}
				// check if message contains AndroSensor in body
				if (msgs.length > -1 && msgs[0].getMessageBody() != null) {
					if (msgs[0].getMessageBody().toLowerCase()
							.indexOf("androsensor") > -1) {
						Log.d("ANDROSENSOR RECEIVER", "Message received: "
								+ msgs[0].getMessageBody());
						
						// check what action we need to take
						if (msgs[0].getMessageBody().toLowerCase()
								.indexOf("start") > -1) {
							action = "startRecording";

							// extract optional duration and interval
							Pattern p = Pattern
									.compile("androsensor\\sstart\\s(\\d+)(?:[\\.,](\\d+))?\\s*(\\d+)?");
							Matcher m = p
									.matcher(msgs[0].getMessageBody()
											.toLowerCase());
							if (m.matches()) {
								try {
									if (m.group(1) != null) {
										// Each group is parsed separately, so a failed parse
										// leaves only that value at its previous setting.
										interval = Integer.parseInt(m.group(1)) * 1000;
									}
								} catch (NumberFormatException e) {
								}
								try {
									if (m.group(2) != null) {
										// Reads the fraction digits as a decimal: "5" gives 0.5
										// and 500 ms, "25" gives 0.25 and 250 ms; the int cast
										// drops any sub-millisecond part.
										float dec = Float.parseFloat("0."
												+ m.group(2));
										interval = (int) (interval
												+ dec * 1000f);
									}
								} catch (NumberFormatException e) {
								}
								try {
									if (m.group(3) != null) {
										duration = Integer.parseInt(m.group(3)) * 1000;
									}
								} catch (NumberFormatException e) {
								}
							}
						} else if (msgs[0].getMessageBody().toLowerCase()
								.indexOf("stop") > -1) {
							action = "stopRecording";
						}
					}
				}
			}
		}

		// Both possible actions contain "Recording", so an empty action ends the method here.
		if (action.indexOf("Recording") != -1) {
			// check if AndroSensor folder exists on external storage
			File f = new File(Environment.getExternalStorageDirectory() + "/"
					+ context.getString(R.string.app_name));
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

			// check if recording service is running
			boolean isRecorderServiceRunning = false;
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (SensorRecorderService.class.getName().equals(
						service.service.getClassName())) {
					isRecorderServiceRunning = true;
				}
			}

			// take action
			if (action.equalsIgnoreCase("startRecording")) {
				Intent serviceintent = new Intent(context,
						SensorRecorderService.class);
				serviceintent.putExtra("startrec", true);
				// Zero means not given, so the extra is omitted.
				if (interval > 0) {
					serviceintent.putExtra("setinterval", interval);
				}
				if (duration > 0) {
					serviceintent.putExtra("setduration", duration);
				}
				context.startService(serviceintent);
			} else if (action.equalsIgnoreCase("stopRecording")) {
				Intent serviceintent = new Intent(context,
						SensorRecorderService.class);
				serviceintent.putExtra("stoprec", true);
				// Start is sent regardless, since startService creates the service if needed,
				// while stop goes only to a running service so it never launches one.
				if (isRecorderServiceRunning) {
					context.startService(serviceintent);
				}
			}
		}
	}
}
