/*
 * Runs shell commands as root by writing them, one per line, into a single su process and
 * collecting its standard output. isAvailable builds on run with the one command id and reports
 * root only when some returned line contains uid=0.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RootShell {

	public static class Superuser {

		// Runs the commands in one root shell; returns its output lines, or null when su fails
		public static List<String> run(List<String> commands) {
			try {
				Process process = Runtime.getRuntime().exec("su");
				DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
				for (String command : commands) {
					stdin.writeBytes(command + "\n");
				}
				// The closing exit ends the su shell, so its output reaches end of stream, the
				// read loop below stops and waitFor can return.
				stdin.writeBytes("exit\n");
				stdin.flush();
				stdin.close();
				List<String> output = new ArrayList<>();
				BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = stdout.readLine()) != null) {
					output.add(line);
				}
				stdout.close();
				return process.waitFor() == 0 ? output : null;
			} catch (IOException | InterruptedException e) {
				return null;
			}
		}

		public static boolean isAvailable() {
			List<String> commands = new ArrayList<>();
			commands.add("id");
			List<String> output = run(commands);
			if (output != null) {
				for (String line : output) {
					if (line.contains("uid=0")) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
