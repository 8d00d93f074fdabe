/*
 * Checks MainActivity's screen under Robolectric. The status line must show different text for a
 * plain app and for a system app. The what's-new dialog must show exactly the text of WhatsNew.txt
 * and must come back on every start until OK is pressed with its checkbox ticked. Activities are
 * started through AppStart, so the service is registered first; the system-app case starts a
 * listening server, which is stopped at the end.
 */
package com.cyledex.internalaudioplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.install_message)).getText().toString();
	}

	@Test
	public void statusShowsWhetherSystemApp() throws Exception {
		MainActivity activity = AppStart.startActivity();
		assertEquals(activity.getString(R.string.system_app_disabled), status(activity));

		// The flag is set on the shared application's info, so the second activity, started after
		// this line, is expected to show the enabled text.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
		activity = AppStart.startActivity();
		assertEquals(activity.getString(R.string.system_app_enabled), status(activity));
		AudioRecordServerTest.stopServer();
	}

	private static void pressOk(boolean skipNextTime) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.alert_checkbox)).setChecked(skipNextTime);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs the click's queued work on the main looper, so the checkbox choice is handled
		// before the next start.
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the latest dialog means that a start which shows no dialog leaves
		// getLatestAlertDialog null, as the last assertion expects.
		ShadowAlertDialog.reset();
	}

	@Test
	public void whatsNewShowsUntilTicked() throws Exception {
		AppStart.startActivity();
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_message);
		String whatsNew = new String(Files.readAllBytes(Paths.get("src/main/assets/text/WhatsNew.txt")), StandardCharsets.UTF_8);
		assertEquals(whatsNew, message.getText().toString());

		pressOk(false);
		AppStart.startActivity();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		pressOk(true);
		AppStart.startActivity();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
