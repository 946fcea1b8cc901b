/*
 * Answers a launcher's shortcut request: builds an intent carrying the start-recording action,
 * wraps it with a label and icon as a RESULT_OK result and closes immediately.
 */
package com.obdedor.androsensor.temperature.sensor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity is used to create a shortcut to set an external trigger to
 * start logging.
 * 
 */
public class RecordingStarter extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcutIntent = new Intent("com.obdedor.androsensor.temperature.sensor.app.ServiceControl");
		// Overwrites the action set by the constructor; ServiceControl reads this action to decide
		// to start recording.
		shortcutIntent.setAction("com.obdedor.androsensor.temperature.sensor.app.STARTREC");
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.start_record_service)); 
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(this,R.drawable.icon));
		
		setResult(RESULT_OK,intent);

		finish();
	}
}
