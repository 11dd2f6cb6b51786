/*
 * Starts the external processes that the inputinfo tests probe: an ffmpeg MPEG-TS sender whose
 * output target the caller picks, and the python probe server. Callers own the returned processes
 * and must destroy them.
 */
package inputinfo;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a stream that ffmpeg sends, and the secondary server stand-in of stubs/.
 */
class Streams {

	/** Sends a stream with two services, News (320x240, eng) and Sport (640x360, fra), for 5 minutes. */
	static Process send(int port) throws IOException {
		// A pkt_size of 1316 puts seven 188-byte TS packets into each UDP packet.
		return send("udp://127.0.0.1:" + port + "?pkt_size=1316");
	}

	/** The same stream, to ffmpeg's output options and url. */
	static Process send(String... output) throws IOException {
		// -re paces sending at real time. The four lavfi inputs become two programs, each with one
		// video and one audio stream.
		List<String> command = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440", "-f", "lavfi", "-i",
				"testsrc=size=640x360:rate=25", "-f", "lavfi", "-i", "sine=frequency=880", "-map", "0", "-map", "1",
				"-map", "2", "-map", "3", "-c:v", "mpeg2video", "-c:a", "mp2", "-metadata:s:a:0", "language=eng",
				"-metadata:s:a:1", "language=fra", "-program", "title=News:program_num=1:st=0:st=1", "-program",
				"title=Sport:program_num=2:st=2:st=3", "-t", "300", "-f", "mpegts"));
		command.addAll(List.of(output));
		return new ProcessBuilder(command).inheritIO().start();
	}

	/** Starts stubs/probe_server.py and waits until it listens on 127.0.0.1:8000. */
	static Process probeServer() throws Exception {
		Process server = new ProcessBuilder("python3", "stubs/probe_server.py").inheritIO().start();
		// Tries up to 50 connects 100 ms apart, about 5 seconds, and then returns the process even
		// if it is not yet listening.
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8000)) {
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		return server;
	}
}
