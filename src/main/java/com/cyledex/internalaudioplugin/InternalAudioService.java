/*
 * Runs the audio server for the app inside a started, sticky service and hands the service
 * instance to bound clients through a local binder. onCreate starts the server on its own thread
 * only when the app carries the system or updated-system flag. onDestroy clears the server's
 * running flag and interrupts that thread so its loop ends and closes its sockets.
 */
package com.cyledex.internalaudioplugin;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;

import com.cyledex.internalaudioplugin.service.AudioRecordServer;

public class InternalAudioService extends Service {

	private AudioRecordServer server;
	private final IBinder binder = new LocalBinder();	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate a killed service, which runs onCreate again and
		// restarts the server.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		boolean system = 	((getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0)
							|| ((getApplicationInfo().flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
		if (system) {
			if(server == null) {
				server = new AudioRecordServer();
				server.thread = new Thread(server.new ServerTask());
				server.thread.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (server != null) {
			server.running = false;
			// Wakes the server thread from select(), so that it stops and frees the port
			server.thread.interrupt();
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}	

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public final class LocalBinder extends Binder {

		// Gives bound clients access to the running service instance
		InternalAudioService getService() {
			return InternalAudioService.this;
		}
	}		

}
