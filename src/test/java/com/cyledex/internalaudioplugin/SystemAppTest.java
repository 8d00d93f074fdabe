/*
 * Drives the button that makes the app a system app or undoes it, with su recording the shell
 * commands it receives in SU_LOG. Each test starts with no log, no deny or read-only marker, a
 * fresh activity and no recorded dialogs. run performs an action and waits until the background
 * work queued on the serial AsyncTask executor is done. It then drains the main looper, so the
 * resulting toast and dialogs exist before the log is read. The tests check the copy commands and
 * reboot prompt, the rm when the app is already a system app, and an error toast with no reboot
 * offer when root is refused or remounting fails.
 */
package com.cyledex.internalaudioplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.SystemAppPath;

@RunWith(RobolectricTestRunner.class)
public class SystemAppTest {

	// stubs/su writes what it is sent here, refuses root while SU_DENY exists, and fails mount while SU_READONLY exists
	private final File suLog = new File(System.getenv("SU_LOG"));
	private final File suDeny = new File(System.getenv("SU_DENY"));
	private final File suReadOnly = new File(System.getenv("SU_READONLY"));
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		suLog.delete();
		suDeny.delete();
		suReadOnly.delete();
		activity = AppStart.startActivity();
		ShadowAlertDialog.reset();
	}

	// The button's onClick is switchSystemApp; then waits for the AsyncTask and its result on the main thread
	private String run(Runnable action) throws Exception {
		action.run();
		// A no-op task on SERIAL_EXECUTOR runs only after the tasks queued before it have
		// finished, so get returns once the app's background work is done; the 10 s limit stops a
		// hang.
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// A missing log becomes the empty string, which rootFailureShowsError expects when root is
		// refused.
		return suLog.exists() ? new String(Files.readAllBytes(suLog.toPath()), StandardCharsets.UTF_8) : "";
	}

	private String pressSwitch() throws Exception {
		// The switch button is found as the third child of the status text's parent.
		return run(() -> ((ViewGroup) activity.findViewById(R.id.install_message).getParent()).getChildAt(2).performClick());
	}

	@Test
	public void installsThenRebootsThroughRoot() throws Exception {
		String log = pressSwitch();
		String apk = new SystemAppPath(activity).getApkPath();
		// The APK is first written to a .tmp name and then moved into place; the path keeps
		// $SYSTEM_PATH as literal text for the shell to expand.
		assertTrue(log, log.contains("cat " + activity.getPackageCodePath() + " > " + apk + ".tmp\n"));
		assertTrue(log, log.contains("mv " + apk + ".tmp " + apk + "\n"));
		assertEquals(activity.getString(R.string.system_app_changed_message), ShadowToast.getTextOfLatestToast());

		AlertDialog reboot = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_ask_reboot_message), shadowOf(reboot).getMessage().toString());
		log = run(() -> reboot.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// The log must end with the shutdown broadcast, a one-second pause, reboot and the closing
		// exit.
		assertTrue(log, log.endsWith("am broadcast -a android.intent.action.ACTION_SHUTDOWN\nsleep 1\nreboot\nexit\n"));
	}

	@Test
	public void uninstallsWhenSystemApp() throws Exception {
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
		String log = pressSwitch();
		assertTrue(log, log.contains("rm -rf $SYSTEM_PATH/priv-app/InternalAudioPlugin/\n"));
		// When the app is already a system app, no copy is made.
		assertFalse(log, log.contains("cat "));
	}

	@Test
	public void rootFailureShowsError() throws Exception {
		suDeny.createNewFile();
		assertEquals("", pressSwitch());
		assertEquals(activity.getString(R.string.system_app_error), ShadowToast.getTextOfLatestToast());
		// The progress dialog is the last one shown, and is gone
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Root is granted, but the system partition can't be remounted: no reboot is offered
		suDeny.delete();
		suReadOnly.createNewFile();
		// The remount command is still sent before it fails, which shows that root was granted.
		assertTrue(pressSwitch().contains("mount -o rw,remount $SYSTEM_PATH\n"));
		assertEquals(activity.getString(R.string.system_app_error), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
