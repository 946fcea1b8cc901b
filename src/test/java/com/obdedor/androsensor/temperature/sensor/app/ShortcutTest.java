/*
 * Checks the two launcher shortcut creators. Each is opened with ACTION_CREATE_SHORTCUT and must
 * finish with RESULT_OK and a result intent carrying the shortcut name, the app icon resource and
 * a shortcut intent. That intent's app-prefixed STARTREC or STOPREC action must resolve to the
 * ServiceControl activity.
 */
package com.obdedor.androsensor.temperature.sensor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	@Test
	public void startShortcutOpensServiceControlWithStartRec() {
		assertShortcut(RecordingStarter.class, "STARTREC", "Start recording");
	}

	@Test
	public void stopShortcutOpensServiceControlWithStopRec() {
		assertShortcut(RecordingStopper.class, "STOPREC", "Stop recording");
	}

	/**
	 * Only create() is run, so the result must already be set in onCreate.
	 */
	private void assertShortcut(Class<? extends Activity> creator, String action, String name) {
		Activity activity = Robolectric.buildActivity(creator,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		assertEquals(name, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// Compares by resource name, since a ShortcutIconResource carries a name, not an id.
		assertEquals(activity.getResources().getResourceName(R.drawable.icon), icon.resourceName);

		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.obdedor.androsensor.temperature.sensor.app." + action, shortcut.getAction());
		// Resolving through the package manager tests the manifest's intent filter, not just the
		// action string.
		ResolveInfo target = activity.getPackageManager().resolveActivity(shortcut, 0);
		assertEquals(ServiceControl.class.getName(), target.activityInfo.name);
	}
}
