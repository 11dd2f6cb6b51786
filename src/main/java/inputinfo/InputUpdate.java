/*
 * Refreshes the stored channel and audio-track rows of one input by probing its stream and writing
 * the results through InputDB. A thread started per input gets the probe result in one of two
 * ways: over HTTP from another server, or by running a stream analyzer command locally. It hands
 * the JSON text to update, which walks the services and their PIDs and inserts or updates rows.
 * newFileUpdate does the same for a flat JSON array of services. inputUpdateFFprobe clears an
 * input's rows and rebuilds them from ffprobe program output. readInputFile rewrites a fixed shell
 * script with an address and returns what the script prints.
 */
package inputinfo;

import LinuxCommandExecutor.LinuxCommandExecutor_2;

import entityDB.InputDB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class InputUpdate extends Thread {

	private String udp;
	private int id;
	private String serverip;
	private String type;
	private boolean issecondary;
	public InputUpdate(String udp, int id, String serverip,boolean issecondary, String type) {
		this.udp = udp;
		this.id = id;
		this.serverip = serverip;
		this.issecondary = issecondary;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			// Only the "file" type does any work. Any other type makes the thread end without a
			// probe.
			if (type.equalsIgnoreCase("file")) {
				System.out.println("file");
				inputUpdateFile(udp, id, serverip,issecondary);
			}
		} catch (Exception e) {
			System.out.println( e.getMessage());
		}
	}

	/**
	 * For a secondary input, the first line of a 200 reply is taken as the JSON. On any other code
	 * or a failed request, json_string stays "{", which update cannot parse, so nothing is written
	 * and the failure is only logged there.
	 */
	private static void inputUpdateFile(String udp, int id, String server_ip,boolean issecondary) {
		String json_string = "{";
		System.out.println("udp is---" + udp);
		if (issecondary) {
			try {
				URL url = new URL("http://" + server_ip + ":8000/getInputDetail");
				System.out.println("url--" + url);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setDoOutput(true);
				OutputStream os = httpURLConnection.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
				JSONObject obj = new JSONObject();
				obj.put("udp", udp);
				osw.write(obj.toJSONString());
				osw.flush();
				osw.close();
				if (httpURLConnection.getResponseCode() == 200) {
					try (BufferedReader br = new BufferedReader(
							new InputStreamReader(httpURLConnection.getInputStream()))) {
						json_string = br.readLine();
					}
				}
			} catch (Exception e) {
				System.out.println("Exception at reading input status from secondary server"+e);
			}
		} else {
			try {
				ProcessBuilder processBuilder = new ProcessBuilder();
				// the input address is passed as a single argument, not through a shell
				processBuilder.command("Ridsys-RStreamer_Engine-1.6", "-I", udp.startsWith("http") ? "http" : "ip", udp,
						"-P", "until", "--seconds", "5", "-P", "analyze", "--json", "-O", "drop");
				Process process = processBuilder.start();

				// to read the result
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// the first character is consumed here; json_string already starts with "{"
				System.out.println("inputstream---" + process.getInputStream() + "   " + reader.read());

				String line = "";
				// Output lines are joined with no separator, so the JSON ends up on one line after
				// the "{" that stands in for the consumed character.
				while ((line = reader.readLine()) != null) {
					json_string += line;
				}
				reader.close();
				// waitFor comes only after the output has been read to its end, so the child
				// cannot stall on a full pipe while this thread waits.
				process.waitFor();
			} catch (Exception e1) {
				System.out.println("Exception at run:" + e1.getMessage());
			}
		}
			// update runs in both branches, including when the probe failed and json_string holds
			// only "{".
			update(json_string, id);
	}

	/**
	 * Puts udp in single quotes in place of the value of the last "export INPUT" line, runs the
	 * script and returns its output. A script with no such line is run unchanged. Returns "" if
	 * anything fails.
	 */
	public static String readInputFile(String udp) {

		String path = "/home/user/InputInfo/InputCheck";
		String output = "";
		try {
			File file = new File(path);
			String oldudp = "";
			Scanner scanner = new Scanner(file);

			String fileContents = "";
			while (scanner.hasNextLine()) {
				fileContents += scanner.nextLine() + "\n";
			}
			String[] lines = fileContents.split("\n");
			System.out.println(lines.length);
			// Every line is printed, and the last line containing "export INPUT" is kept. The text
			// is rebuilt with "\n" after each line, so the written file always ends with a
			// newline.
			for (String line1 : lines) {
				System.out.println(line1);
				if (line1.contains("export INPUT")) {
					oldudp = line1;
					System.out.println(oldudp);
				}
			}
			scanner.close();
			// The value after the first "=" of that line becomes udp in single quotes, so the shell
			// takes the address as it is.
			if (!oldudp.isEmpty())
				fileContents = fileContents.replace(oldudp,
						oldudp.substring(0, oldudp.indexOf("=") + 1) + "'" + udp.replace("'", "'\\''") + "'");

			// String.replace swaps every occurrence of the kept line's text. A quote inside udp,
			// as in a'b, is written as 'a'\''b', which the shell reads back as a'b. The file is
			// rewritten only after the scanner is closed.
			FileWriter writer = new FileWriter(file);
			writer.write(fileContents);
			writer.close();

			// The script's output is returned as it is. The catch returns "" when reading, writing
			// or running fails.
			output = new LinuxCommandExecutor_2().inputScriptExe(path);
			System.out.println(output);
			return output;
		} catch (Exception e) {
			System.out.println("Exception at primary: " + e);
		}
		return output;

	}

	/**
	 * Expects a JSON array of objects, each with "Service ID", "Service Name", "Resolution",
	 * "Video Codec", "Audio Codec" and "Bitrate". A missing key throws at toString and ends the
	 * method through the outer catch, keeping rows already written. A null or empty string does
	 * nothing.
	 */
	public static void newFileUpdate(String json_string, int id) {
		try {
			boolean isupdate = false;
			System.out.println(json_string);
			if (json_string != null && !json_string.equals("")) {

				JSONParser parser = new JSONParser();
				JSONArray jarr = (JSONArray) parser.parse(json_string);
				for (int i = 0; i < jarr.size(); i++) {
					JSONObject o = (JSONObject) jarr.get(i);
					String hexString = o.get("Service ID").toString().trim();
					if(hexString.startsWith("0x")) {
						hexString = hexString.substring(2);
					}
					// The service id is read as hexadecimal: "0x1F" loses its prefix and gives 31,
					// "1F" also gives 31, and a plain "31" gives 49.
					int program_num = Integer.parseInt(hexString, 16); // service id is hexadecimal
					String service_name = o.get("Service Name").toString().trim();
					String resolution = o.get("Resolution").toString().trim();
					String videocodec = o.get("Video Codec").toString().trim();
					String audiocodec = o.get("Audio Codec").toString().trim();
					String bitrate = o.get("Bitrate").toString().trim();
					// A channel row is inserted when the count for this input and program is zero
					// or less. Otherwise it is updated only when checkData finds the program
					// number in input_channels. isupdate is set only in these two cases.
					if (new InputDB().getCountForInputAndAudioAndProgramNo(id, "inputchannel", program_num) <= 0) {
						isupdate = true;

						new InputDB().insertInputChannels(service_name, videocodec, program_num, id, "");
						new InputDB().updateResolution1(id, program_num, resolution);
					} else {
						if (new InputDB().checkData("program_no", String.valueOf(program_num), "input_channels",
								id) > 0) {
							isupdate = true;
							new InputDB().updateInputChannels(id, service_name, program_num, videocodec, "",
									"program_no", String.valueOf(program_num));
							new InputDB().updateResolution1(id, program_num, resolution);
						}
					}
					// Audio rows follow the same insert-or-update rule. An existing track is
					// updated only when hasResolution on the codec column returns zero or less,
					// and audio changes never set isupdate.
					if (new InputDB().getCountForInputAndAudioAndProgramNo(id, "audio", program_num) <= 0) {
						new InputDB().insertAudioTrack("Default", audiocodec, id, program_num, bitrate);
					} else {
						if (new InputDB().checkData("channel_id", String.valueOf(program_num),
								"audio_track_details", id) > 0) {
							if (new InputDB().hasResolution("channel_id", String.valueOf(program_num),
									"audio_track_details", id, "codec") <= 0) {
								new InputDB().updateAudioTrack(id, "Default", audiocodec, bitrate,
										program_num);
							}
						}
					}
				}
				// The status gets the full array length, which also counts entries whose rows were
				// left unchanged.
				if (isupdate)
					new InputDB().updateStreamInputStatusAdd(id, jarr.size());
			}
		}catch (Exception e) {
			System.out.println("Exception at: "+e);
		}
	}

	/**
	 * Expects a JSON object with a "services" array and a top-level "pids" array. Each service
	 * gives its program number as "id" and lists PID ids, which are looked up in the top-level
	 * array. Each looked-up entry says by "video" or "audio" which kind of stream it is. Video
	 * PIDs insert or update the service's channel row, and audio PIDs its audio track.
	 */
	public static void update(String json_string, int id){
		try {
			if (json_string != null && !json_string.equals("")) {

				JSONParser parser = new JSONParser();
				JSONObject json_data = (JSONObject) parser.parse(json_string);
				JSONArray service = (JSONArray) json_data.get("services");
				JSONArray pids = (JSONArray) json_data.get("pids");
				// A missing "services" or "pids" key throws and is only logged. An empty services
				// array writes nothing and leaves the status untouched.
				if (service.size() > 0) {
					boolean isupdate = false;
					if (service.size() <= 1) {
						System.out.println("SPTS");
					} else
						System.out.println("MPTS");
					int size = 0;
					JSONArray pidarr = new JSONArray();
					for (int i = 0; i < service.size(); i++) {
						System.out.println("----------------------------" + i);
						System.out.println(service.get(i));
						JSONObject serobj = (JSONObject) service.get(i);
						try {
							if (serobj.get("pids") != null)
								pidarr = (JSONArray) serobj.get("pids");
							else
								pidarr = new JSONArray();
						} catch (Exception e) {
							System.out.println(e);
						}
						int program_num = Integer.parseInt(serobj.get("id").toString());
						String service_name;
						try {
							service_name = serobj.get("name").toString();
						} catch (Exception e) {
							System.out.println("Unknown program:" + e.getMessage());
							service_name = "Unknown";
						}
						// Provider and bitrate have no fallback. A service lacking either throws,
						// and the outer catch ends the whole update, skipping later services and
						// the status write.
						String Providername = serobj.get("provider").toString();
						String bitrate = serobj.get("bitrate").toString();

						System.out.println("program_numm--" + serobj.get("id"));
						System.out.println("service name--" + serobj.get("name"));
						System.out.println("provider name--" + serobj.get("provider"));
						System.out.println("bitrate name--" + serobj.get("bitrate"));

						System.out.println("pid arra size----------------------------------" + pidarr.size());
						// size counts services that list at least one PID, not PIDs. For example,
						// three services of which one has no "pids" give 2.
						if (pidarr.size() > 0)
							size++;
						for (int k = 0; k < pidarr.size(); k++) {

							// Second loop
							System.out.println("pids--" + pidarr.get(k));
							if (pids.size() > 0) {
								for (int j = 0; j < pids.size(); j++) {

									JSONObject o = (JSONObject) pids.get(j);
									// Ids are compared with equals on the parsed values, so a
									// listed PID matches only a top-level entry whose "id" parsed
									// to the same type and value.
									if (o.get("id").equals(pidarr.get(k))) {
										// A matching PID is video when its "video" value reads
										// "true", and otherwise audio when its "audio" value does.
										// A missing "video" or "audio" key throws and ends the
										// update.
										if (o.get("video").toString().equalsIgnoreCase("true")) {
											// video
											System.out.println("video_type_---" + o.get("description"));
											String vcodec="";
											try {
												vcodec = o.get("description").toString();		
											}catch (Exception e) {
												vcodec = "Default";
											}
											// Every video PID of a service repeats this
											// insert-or-update, so with two video PIDs the second
											// codec overwrites the first. Only this branch sets
											// isupdate.
											if (new InputDB().getCountForInputAndAudioAndProgramNo(id, "inputchannel",
													program_num) <= 0) {
												isupdate = true;

												new InputDB().insertInputChannels(service_name, vcodec, program_num, id,
														Providername);
												new InputDB().updateResolution(id, program_num, vcodec);
											} else {
												if (new InputDB().checkData("program_no", String.valueOf(program_num),
														"input_channels", id) > 0) {
													isupdate = true;
													new InputDB().updateInputChannels(id, service_name, program_num,
															vcodec, Providername, "program_no",
															String.valueOf(program_num));
													new InputDB().updateResolution(id, program_num, vcodec);
												}
											}
										} else if (o.get("audio").toString().equalsIgnoreCase("true")) {
											// If "description" is missing, both the codec and the
											// language stay "Default". If only "language" is
											// missing, the codec is kept and the language becomes
											// "Default".
											String a_codec = "Default";
											String language;
											try {
												a_codec = o.get("description").toString();
												language = o.get("language").toString();
											} catch (Exception e) {
												language = "Default";
												System.out.println("Exception at streams tag:" + e.getMessage());
											}
											System.out.println("Language:" + language);
											if (new InputDB().getCountForInputAndAudioAndProgramNo(id, "audio",
													program_num) <= 0) {
												new InputDB().insertAudioTrack(language, a_codec, id, program_num,
														bitrate);
											} else {
												if (new InputDB().checkData("channel_id",
														String.valueOf(program_num), "audio_track_details",
														id) > 0) {
													if (new InputDB().hasResolution("channel_id",
															String.valueOf(program_num), "audio_track_details", id,
															"codec") <= 0)
														new InputDB().updateAudioTrack(id, language, a_codec, bitrate,
																program_num);
												}
											}
											System.out.println("audio_type_---" + o.get("description"));
											System.out.println("audio_type_---" + o.get("language"));
										}

									}
								}
							}
						}
					}
					System.out.println("size-----------------------------------" + size+"  update: "+isupdate);
					// The status gets size only when at least one channel row was written.
					if (isupdate)
						new InputDB().updateStreamInputStatusAdd(id, size);
				}
			}
		}catch (Exception e) {
			System.out.println("Exception at: "+e);
		}
	}

	/**
	 * Deletes all channels and tracks for the input first, then inserts them again from ffprobe output or from
	 * the other server. Returns true if any output line was read, and false on any exception.
	 */
	public static boolean inputUpdateFFprobe(String udp, int id, String server_ip) throws ClassNotFoundException {
		System.out.println("ffprobe");
		boolean status = false;
		JSONArray Programs = new JSONArray();

		try {

			// Rows are deleted before probing, so when the probe or the parse fails the input is
			// left with no channels or tracks.
			new InputDB().deleteTrackbyInputID(id);
			new InputDB().deleteInputChannels(id);
			String json_string = "";
			if (!new InputDB().isSecondary(server_ip)) {

				ProcessBuilder processBuilder = new ProcessBuilder();

				// the input address is passed as a single argument, not through a shell
				processBuilder.command("timeout", "30s", "ffprobe", "-v", "quiet", "-print_format", "json",
						"-show_programs", udp);

				Process process = processBuilder.start();

				// to read the result
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line = "";

				// status turns true on the first output line, whether or not it parses. timeout
				// ends ffprobe after 30 seconds.
				while ((line = reader.readLine()) != null) {
					json_string += line;
					status = true;
				}
				reader.close();
				process.waitFor();
			}else {
				// The other server gets the raw address as the request body, not JSON, and its
				// first reply line is taken as the whole JSON. An error status throws at
				// getInputStream and ends in the outer catch with false.
				URL url = new URL("http://" + server_ip + ":8000/StreamExtracter");
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				httpURLConnection.setDoOutput(true);
				OutputStream os = httpURLConnection.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
				osw.write(udp);
				osw.flush();
				osw.close();
				BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
				String line = bufferedReader.readLine();
				bufferedReader.close();
				json_string = line;
				System.out.println("line from server"+line);
				if(line!=null)
					status = true;

			}
			System.out.println(json_string);
			if (json_string != null && !json_string.equals("")) {

				JSONParser parser = new JSONParser();
				JSONObject json_data = (JSONObject) parser.parse(json_string);
				try {
					// A missing "programs" key returns null without throwing, so Programs becomes
					// null and size() throws into the outer catch, which returns false.
					Programs = (JSONArray) json_data.get("programs");
				} catch (Exception e) {
					System.out.println("No Programs");
				}
				for (int j = 0; j < Programs.size(); j++) {
					String provider = "";
					JSONObject program = (JSONObject) Programs.get(j);
					// The program number is decimal here. The service name comes from
					// tags.service_name, or "Unknown" when missing.
					int program_num = Integer.parseInt(program.get("program_num").toString());
					JSONObject service_obj = (JSONObject) program.get("tags");
					String service_name;
					try {
						service_name = service_obj.get("service_name").toString();
					} catch (Exception e) {
						service_name = "Unknown";
					}
					JSONArray Streams = (JSONArray) program.get("streams");
					JSONObject tags = new JSONObject();
					try {
						tags = (JSONObject) program.get("tags");
						provider = tags.get("service_provider").toString();

					} catch (Exception e) {
						System.out.println(e);
						provider = "No provider";
					}
					try {
						for (int k = 0; k < Streams.size(); k++) {

							// Second loop
							JSONObject stream = (JSONObject) Streams.get(k);
							String codec_type = "";
							try{
								codec_type = stream.get("codec_type").toString();

							}catch (Exception e) {
								codec_type = "no codec";
							}

							// A stream without "codec_type" becomes "no codec" and enters both
							// branches, so it adds a channel row and an audio track, both marked
							// "no codec".
							if(codec_type.contains("video") || codec_type.contains("no codec")) {
								String v_codec;
								if(codec_type.contains("video"))
									v_codec = stream.get("codec_name").toString();
								else v_codec = "no codec";
								// Video streams are inserted without an existence check: the
								// input's channels were deleted above.
								new InputDB().insertInputChannels(service_name, v_codec, program_num, id, provider);
							}
							if(codec_type.contains("audio") || codec_type.contains("no codec")) {
								String a_codec=null, bitrate = null, language;
								try {
									if(codec_type.contains("audio")) {
										a_codec = stream.get("codec_name").toString();
										// A missing bit_rate or language lands in the catch. The
										// catch sets language to "Default" and keeps a codec
										// already read, while a missing codec_name leaves a_codec
										// null and bitrate stays null.
										bitrate = stream.get("bit_rate").toString();
									}else a_codec = "no codec";
									JSONObject stream_obj = (JSONObject) stream.get("tags");
									language = stream_obj.get("language").toString();
								}catch (Exception e) {
									language = "Default";
									System.out.println("Exception at streams tag:" + e.getMessage());
								}
								new InputDB().insertAudioTrack(language, a_codec, id, program_num, bitrate);
							}
						}
					} catch (Exception e) {
						// A failure inside the streams loop skips that program's remaining streams
						// but still reaches the status write.
						System.out.println("Exception at streams:" + e.getMessage());
					}
					// This runs once per program, each time with the total program count.
					new InputDB().updateStreamInputStatusAdd(id, Programs.size());
				}
			}
		} catch (Exception e) {
			status = false;
			System.out.println("Exception at trackextractor :" + e.getMessage());
		}
		return status;
	}

}
