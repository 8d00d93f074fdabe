/*
 * Boots the app under Robolectric for the other tests and for a screenshot. startService creates
 * InternalAudioService and registers its binder, so a later bindService for that component
 * receives it. startActivity calls it and then builds MainActivity, which setup() creates, starts,
 * resumes and makes visible. showScreen draws that activity's decor view into an ARGB bitmap and
 * saves it as PNG.
 */
package com.cyledex.internalaudioplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Starts the app with Robolectric as its host: `mvn -B test -Dtest=AppStart` writes the screen to target/screen.png
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	// The host's part: creates the real service and hands its binder to bindService
	static void startService() {
		Application application = RuntimeEnvironment.getApplication();
		InternalAudioService service = Robolectric.setupService(InternalAudioService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, InternalAudioService.class), service.onBind(null));
	}

	static MainActivity startActivity() {
		// Registered before the activity is built, so any bindService the activity makes during
		// setup() already gets the service's binder.
		startService();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void showScreen() throws Exception {
		View screen = startActivity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
