package unnamed;

import android.content.Context;

public class SystemAppPath {

	public SystemAppPath(Context context) {
	}

	// $SYSTEM_PATH is set by the root shell's first command, to the Magisk mirror where there is one
	public String getApkPath() {
		// Left unexpanded on purpose: the shell, not Java, substitutes $SYSTEM_PATH.
		return "$SYSTEM_PATH/priv-app/InternalAudioPlugin/InternalAudioPlugin.apk";
	}
}
