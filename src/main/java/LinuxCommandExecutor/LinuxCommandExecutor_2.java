/*
 * Runs a bash script in a child process and waits for it. scriptExe passes all streams through and
 * checks the exit code, while inputScriptExe captures standard output.
 */
package LinuxCommandExecutor;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

/**
 * Runs a shell script with bash and waits for it to end.
 */
public class LinuxCommandExecutor_2 {

	/**
	 * Returns true when the script exits with 0. Its output goes to this program's output.
	 */
	public boolean scriptExe(String path) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("bash", path).inheritIO().start();
		return process.waitFor() == 0;
	}

	/**
	 * Returns what the script printed on its standard output.
	 */
	public String inputScriptExe(String path) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("bash", path).redirectError(Redirect.INHERIT).start();
		// Output is read to the end before waitFor, so a full pipe cannot stall the script. It is
		// decoded with the default charset.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}
}
