/*
 * Shows whether the app is installed as a system app and lets the user switch that state through
 * root shell commands. onCreate asks for the record-audio permission, updates the status views,
 * starts and binds the audio service, and may show a what's-new dialog. The switch handler runs
 * SystemAppTask, which copies the app's package into the system priv-app folder or removes it. On
 * success the task refreshes the status and offers a reboot through RebootTask. Binding follows
 * the activity's foreground time: it is dropped on pause and made again on resume.
 */
package com.cyledex.internalaudioplugin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import unnamed.AssetUtils;
import unnamed.RootShell;
import unnamed.SystemAppPath;

public class MainActivity extends AppCompatActivity {

	/**
	 * Filled by serviceConnection when the bind completes and cleared when the service
	 * disconnects; being static, it is shared by every instance of this activity.
	 */
	private static InternalAudioService audioService;
	private ImageView installImage;
	private TextView installMessage;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = ((InternalAudioService.LocalBinder) service).getService();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	/**
	 * Runs the reboot commands off the main thread while a non-cancelable progress dialog is
	 * shown; context must be set before execute, because onPreExecute builds the dialog with it.
	 */
	final class RebootTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;
		Context context = null;
		SystemAppPath rootHelper = null;

		public RebootTask() {}

		@Override
		protected final Void doInBackground(Void... params) {
			// The shutdown broadcast goes out first, and the one-second sleep comes before reboot
			// so the broadcast can be handled; all three are passed to a single root run call.
			List<String> suCommands = new ArrayList<String>(3);
			suCommands.add("am broadcast -a android.intent.action.ACTION_SHUTDOWN");
			suCommands.add("sleep 1");
			suCommands.add("reboot");
			RootShell.Superuser.run(suCommands);
			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			progressDialog.dismiss();
		}

		@Override
		protected final void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.dialog_reboot_title);
			progressDialog.setMessage(getString(R.string.dialog_reboot_message));
			progressDialog.setIcon(R.mipmap.ic_launcher);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Toggles system installation in the background: it installs when the app lacks both system
	 * flags and uninstalls otherwise. context and rootHelper must be set before execute;
	 * rootHelper supplies the target path for the package file.
	 */
	final class SystemAppTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;
		Context context = null;
		private boolean installing = false;
		private boolean succeeded = false;
		SystemAppPath rootHelper = null;

		public SystemAppTask() {
		}

		@Override
		protected final Void doInBackground(Void... params) {

			List<String> output;
			boolean system = 	((getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0)
								|| ((getApplicationInfo().flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);

			if (!system) {
				// install
				final String path = rootHelper.getApkPath();

				List<String> suCommands = new ArrayList<>();

				// Sets SYSTEM_PATH to /system, or to one of two mirror paths under /sbin when
				// /proc/mounts lists it; every later command addresses the partition through
				// $SYSTEM_PATH.
				suCommands.add("SYSTEM_PATH=/system;if grep -qs '/sbin/.magisk/mirror/system' /proc/mounts;then SYSTEM_PATH=/sbin/.magisk/mirror/system;"
								+ "else if grep -qs '/sbin/.core/mirror/system' /proc/mounts;then SYSTEM_PATH=/sbin/.core/mirror/system;fi;fi;");
				// The partition is remounted writable only for these steps and remounted read-only
				// as the last command.
				suCommands.add("mount -o rw,remount $SYSTEM_PATH");
				suCommands.add("mkdir -p $SYSTEM_PATH/priv-app/InternalAudioPlugin/");
				suCommands.add("chmod 755 $SYSTEM_PATH/priv-app/InternalAudioPlugin/");
				// The package is written under a .tmp name beside the target, given mode 644, then
				// moved into place, so the final path appears only once the copy is complete and
				// readable.
				suCommands.add("cat " + getPackageCodePath() + " > " + path + ".tmp");
				suCommands.add("chmod 644 " + path + ".tmp");
				suCommands.add("mv " + path + ".tmp " + path);
				suCommands.add("sleep 5");
				suCommands.add("mount -o ro,remount $SYSTEM_PATH");
				output = RootShell.Superuser.run(suCommands);
			} else {
				// uninstall
				List<String> suCommands = new ArrayList<>();
				suCommands.add("SYSTEM_PATH=/system;if grep -qs '/sbin/.magisk/mirror/system' /proc/mounts;then SYSTEM_PATH=/sbin/.magisk/mirror/system;"
								+ "else if grep -qs '/sbin/.core/mirror/system' /proc/mounts;then SYSTEM_PATH=/sbin/.core/mirror/system;fi;fi;");
				suCommands.add("mount -o rw,remount $SYSTEM_PATH");
				// Removing the whole folder deletes the package file that the install branch
				// placed inside it.
				suCommands.add("rm -rf $SYSTEM_PATH/priv-app/InternalAudioPlugin/");
				suCommands.add("sleep 5");
				suCommands.add("mount -o ro,remount $SYSTEM_PATH");
				output = RootShell.Superuser.run(suCommands);
			}

			// Success needs root to still be available and run to return output. Otherwise an
			// error toast is posted to the main looper, because doInBackground runs on a worker
			// thread.
			if (RootShell.Superuser.isAvailable() && output != null) {
				succeeded = true;
			} else {
				new Handler(getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.system_app_error, Toast.LENGTH_LONG).show();
					}
				});
			}

			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground; the reboot prompt appears only when
			// succeeded was set there.
			progressDialog.dismiss();
			if (succeeded) {
				refreshStatus();
				Toast.makeText(context, R.string.system_app_changed_message, Toast.LENGTH_LONG).show();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setTitle(R.string.dialog_ask_reboot_title);
				builder.setMessage(R.string.dialog_ask_reboot_message);
				builder.setCancelable(false);
				// Reboot now starts a fresh RebootTask with the same context; Reboot later only
				// closes the dialog.
				builder.setPositiveButton(R.string.reboot_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RebootTask rebootTask = new RebootTask();
						rebootTask.context = context;
						rebootTask.rootHelper = new SystemAppPath(rebootTask.context);
						rebootTask.execute();
					}
				});				
				builder.setNegativeButton(R.string.reboot_later, null);
				builder.show();
			}
		}

		@Override
		protected final void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.dialog_system_app_title);
			progressDialog.setMessage(getString(R.string.dialog_system_app_message));
			progressDialog.setIcon(R.mipmap.ic_launcher);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}	
	
	/**
	 * Reads both system flags from getApplicationInfo and shows them in the indicator and message;
	 * installImage and installMessage must already be bound, so onCreate calls this only after
	 * findViewById.
	 */
	private void refreshStatus() {
		boolean system =	((getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0)
							|| ((getApplicationInfo().flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
		if (system) {
			installImage.setImageResource(android.R.drawable.button_onoff_indicator_on);
			installMessage.setText(R.string.system_app_enabled);
		} else {
			installImage.setImageResource(android.R.drawable.button_onoff_indicator_off);
			installMessage.setText(R.string.system_app_disabled);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Request code 1 is the value onRequestPermissionsResult switches on.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO },
					1);
		}
		
		installImage = findViewById(R.id.install_image);
		installMessage = findViewById(R.id.install_message);
		refreshStatus();

		// The service is started before binding because the bind uses flags 0 without
		// BIND_AUTO_CREATE, so it does not create the service itself; starting it also keeps it
		// alive after the bind is dropped.
		startService(new Intent(this, InternalAudioService.class));
		bindService(new Intent(this, InternalAudioService.class), serviceConnection, 0);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The dialog shows until the user confirms it with the checkbox ticked; closing it any
		// other way leaves the preference unchanged.
		if (!sharedPreferences.getBoolean("skip_whatsnew_message", false)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			View layout = getLayoutInflater().inflate(R.layout.dialog_with_checkbox, null);
			final CheckBox checkBox = layout.findViewById(R.id.alert_checkbox);
			TextView messageview = layout.findViewById(R.id.alert_message);
			alert.setView(layout);
			alert.setTitle(R.string.dialog_whatsnew_title);
			alert.setIcon(R.mipmap.ic_launcher);
			messageview.setText(AssetUtils.readText(this, "text/WhatsNew.txt"));
			messageview.setTextSize(15f);
			messageview.setTextIsSelectable(true);
			Linkify.addLinks(messageview, Linkify.WEB_URLS);
			alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Context context = getApplicationContext();
				    final SharedPreferences sharedPreferences = PreferenceManager
				            .getDefaultSharedPreferences(context);
				    final SharedPreferences.Editor editor = sharedPreferences.edit();
					// The flag is saved only from the OK button, and apply writes it
					// asynchronously.
					editor.putBoolean("skip_whatsnew_message", checkBox.isChecked());		    
				    editor.apply();
				}
			});
			alert.show();
		}
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the bindService call in onResume, so the binding lasts only while the
		// activity is in the foreground.
		unbindService(serviceConnection);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						if (permissions[i]
								.equals(Manifest.permission.RECORD_AUDIO)) {
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		bindService(new Intent(this, InternalAudioService.class), serviceConnection, 0);
	}
	
	/**
	 * Click handler that takes the clicked View; each click builds a fresh task because an
	 * AsyncTask instance can execute only once.
	 */
	public void switchSystemApp(View v) {
		SystemAppTask systemAppTask = new SystemAppTask();
		systemAppTask.context = this;
		systemAppTask.rootHelper = new SystemAppPath(systemAppTask.context);
		systemAppTask.execute();
	}	

}
