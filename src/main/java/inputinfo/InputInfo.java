/*
 * Polls the database once a minute for active IPTV inputs and starts an InputUpdate thread for
 * each input that is switched on, two seconds apart. For each input it picks a protocol from the
 * address prefix and asks InputDB whether the input's server IP is a secondary server; both
 * choices go to the thread. Two helpers check an input's status: one rewrites a local shell script
 * with the address and protocol and runs it, and the other posts the same values as JSON to port
 * 8000 on another server and reads a true/false reply.
 */
package inputinfo;

import LinuxCommandExecutor.LinuxCommandExecutor_2;

import entity.Input;

import entityDB.InputDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.simple.JSONObject;

public class InputInfo {

	public static void main(String[] args) throws InterruptedException {

		// The loop never ends. If the database read throws, the exception is logged and the next
		// pass starts at once, without the 60-second wait.
		while (true) {
			try {
				String type = "file";
				List<Input> inputList = new InputDB().getActiveInputsIPTV();
				String path = "/home/user/InputInfo/RStream";
				int index = 0;
				for (Input i : inputList) {
					try {
						boolean status = false;
						System.out.println("udp: " + i.getUdp());
						String protocol = "";
						if (i.getUdp().startsWith("udp"))
							protocol = "ip";
						else if (i.getUdp().startsWith("http"))
							protocol = "http";
						else
							protocol = "ip";
						System.out.println("protocol: " + protocol);
						boolean issec = false;
						// A null or empty server IP counts as primary without a database query.
						if (i.getServer_ip() != null && !i.getServer_ip().equals("")) {
							if (new InputDB().isSecondary(i.getServer_ip()))
								issec = true;
							else
								issec = false;
						} else
							issec = false;

						if (i.isI_status()) {
							// The pause comes before each start, so threads are spaced two seconds
							// apart. Inactive inputs are skipped without a pause.
							Thread.sleep(2000);
							// An http address is handed on whole; otherwise the text after "udp://" is.
							new InputUpdate(protocol.equals("http") ? i.getUdp() : i.getUdp().substring(6, i.getUdp().length()),
									i.getId(), i.getServer_ip(),issec, type).start();
						}
						System.out.println("----------------------------------------finished------------------------------------" + status + "   "+index);
					} catch (Exception e) {
						System.out.println("Exception inside the for: "+e.getMessage());
					}
					index++;
				}
				// Started threads are not waited for, so the next poll comes 60 seconds after the
				// last thread was started.
				Thread.sleep(60000);
			} catch (Exception e) {
				System.out.println("Exception: "+e.getMessage());
			}
		}
	}

	public static boolean primaryInputStatus(String path, String protocol, String udp) {
		boolean status = false;
		String oldprotocol = "", oldurl = "", newurl = "";
		try {
			File file = new File(path);
			Scanner scanner = new Scanner(file);

			String fileContents = "";
			while (scanner.hasNextLine()) {
				fileContents += scanner.nextLine() + "\n";
			}
			String[] lines = fileContents.split("\n");
			for (String line1 : lines) {
				if (line1.contains("PROTOCOL")) {
					System.out.println(line1);
					oldprotocol = line1;
					System.out.println("oldpro: " + oldprotocol);
				}
				if (line1.contains("INPUT_URL")) {
					System.out.println(line1);
					oldurl = line1;
					if (protocol.equals("ip")) {
						newurl = udp.substring(6, udp.length());
					} else if (protocol.equals("http")) {
						newurl = udp;
					} else
						newurl = udp.substring(6, udp.length());
					System.out.println("oldurl: " + oldurl);
				}
			}
			scanner.close();

			// The value after the first "=" of the last line naming each setting is replaced; the
			// address goes in single quotes, so the shell takes it as it is.
			if (!oldurl.isEmpty())
				fileContents = fileContents.replace(oldurl,
						oldurl.substring(0, oldurl.indexOf("=") + 1) + "'" + newurl.replace("'", "'\\''") + "'");
			if (!oldprotocol.isEmpty())
				fileContents = fileContents.replace(oldprotocol,
						oldprotocol.substring(0, oldprotocol.indexOf("=") + 1) + "\"" + protocol + "\"");
			System.out.println(fileContents);

			// The file is overwritten only after the scanner is closed, and the script runs only
			// after the writer is closed, so the script reads the new values.
			FileWriter writer = new FileWriter(file);
			writer.write(fileContents);
			writer.close();

			status = new LinuxCommandExecutor_2().scriptExe(path);

		} catch (Exception e) {
			System.out.println("Exception at primary: " + e);
		}
		return status;
	}

	/**
	 * Returns true only for a 200 reply whose first line is "true" in any case. Any other code
	 * gives false, and so does an empty body or any exception, which is swallowed without logging.
	 */
	public static boolean secondaryInputStatus(String path, String protocol, String udp, String server_ip) {
		boolean status = false;
		try {
			URL url = new URL("http://" + server_ip + ":8000/getInputStatus");
			System.out.println("url--" + url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setDoOutput(true);
			OutputStream os = httpURLConnection.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
			JSONObject obj = new JSONObject();
			obj.put("path", path);
			obj.put("protocol", protocol);
			obj.put("udp", udp);
			osw.write(obj.toJSONString());
			osw.flush();
			osw.close();
			String line = "false";
			if (httpURLConnection.getResponseCode() == 200) {
				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(httpURLConnection.getInputStream()))) {
					line = br.readLine();
					System.out.println("line from server=" + line);
				}
				if (line.equalsIgnoreCase("true")) {
					status = true;
				}
			}
		} catch (Exception e) {
		}
		return status;
	}
}
