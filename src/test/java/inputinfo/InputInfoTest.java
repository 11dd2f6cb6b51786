/*
 * Runs InputInfo end to end against live ffmpeg streams, the python probe server on port 8000 and
 * the test database. The streams and the server start once for the class and are destroyed after
 * it, so every test can rely on them running. The script test works on a temporary copy of
 * stubs/RStream, so the stub file itself is never changed.
 */
package inputinfo;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import database.TestDB;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Streams go to udp://127.0.0.1:5000 and 5002, and to one client of http://127.0.0.1:5008; nothing is
 * sent to 5006. The secondary server stand-in listens on 127.0.0.1:8000.
 */
public class InputInfoTest {

	private static Process stream, secondStream, httpStream, server;

	@BeforeClass
	public static void start() throws Exception {
		stream = Streams.send(5000);
		secondStream = Streams.send(5002);
		// With -listen 1, ffmpeg serves HTTP and waits for one client, so this stream flows only
		// once InputInfo connects.
		httpStream = Streams.send("-listen", "1", "http://127.0.0.1:5008");
		server = Streams.probeServer();
	}

	@AfterClass
	public static void stop() {
		stream.destroy();
		secondStream.destroy();
		httpStream.destroy();
		server.destroy();
	}

	/** Starts the program as its own process, as its users do. */
	@Test
	public void pollProbesEachActiveInputLocallyOrThroughTheSecondary() throws Exception {
		TestDB.clear();
		TestDB.update("insert into server_detail(server_ip,remark) values('127.0.0.1','Secondary')");
		int local = TestDB.addInput("udp://127.0.0.1:5000", true, null);
		int secondary = TestDB.addInput("udp://127.0.0.1:5002", true, "127.0.0.1");
		int inactive = TestDB.addInput("udp://127.0.0.1:5004", false, null);
		int http = TestDB.addInput("http://127.0.0.1:5008", true, null);
		String counts = "select id,stream_count from input order by id";
		// Each active input should end with stream_count 2, the two services sent, whether it is
		// probed locally, through the secondary or over HTTP. The inactive input stays at 0.
		String expected = local + "|2\n" + secondary + "|2\n" + inactive + "|0\n" + http + "|2\n";
		File log = File.createTempFile("inputinfo", ".log");
		// A separate JVM on the same classpath runs InputInfo's main method. Its stdout and stderr
		// go to the log so that assertions can show them.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "inputinfo.InputInfo").redirectErrorStream(true)
				.redirectOutput(log).start();
		String text;
		try {
			// Polls twice a second for up to 40 seconds (80 × 500 ms) until the counts match, then
			// leaves the assertion to report the difference.
			for (int i = 0; i < 80 && !TestDB.rows(counts).equals(expected); i++)
				Thread.sleep(500);
			text = Files.readString(log.toPath());
		} finally {
			// The program is destroyed whether or not the counts matched, after its log has been
			// read.
			program.destroy();
			log.delete();
		}
		// The log text is the failure message, so a mismatch shows what the program printed.
		assertEquals(text, expected, TestDB.rows(counts));
		String channels = "1|News|mpeg2video (320x240, 25 fps)|320x240\n2|Sport|mpeg2video (640x360, 25 fps)|640x360\n";
		// There are three identical copies because the three probed inputs all receive the same
		// two-service stream.
		assertEquals(channels + channels + channels, TestDB.rows("select program_no,stream_name,v_codec,resolution"
				+ " from input_channels order by input_id,program_no"));
		assertEquals("1|eng|mp2\n2|fra|mp2\n".repeat(3),
				TestDB.rows("select channel_id,language,codec from audio_track_details order by input_id,channel_id"));
		// This line proves that the secondary input was queried over HTTP on port 8000. The absent
		// 5004 line proves that the inactive input was never probed.
		assertTrue(text, text.contains("url--http://127.0.0.1:8000/getInputDetail"));
		assertFalse(text, text.contains("udp is---127.0.0.1:5004"));
	}

	@Test
	public void primaryInputStatusRunsTheRewrittenScript() throws Exception {
		File script = File.createTempFile("RStream", "");
		Files.copy(Paths.get("stubs/RStream"), script.toPath(), REPLACE_EXISTING);
		try {
			// Addresses with and without a query string both count as live. Nothing is sent to
			// port 5006, so that address gives false.
			assertTrue(InputInfo.primaryInputStatus(script.getPath(), "ip", "udp://127.0.0.1:5002?pkt_size=1316"));
			assertTrue(InputInfo.primaryInputStatus(script.getPath(), "ip", "udp://127.0.0.1:5002"));
			assertFalse(InputInfo.primaryInputStatus(script.getPath(), "ip", "udp://127.0.0.1:5006"));
		} finally {
			script.delete();
		}
	}

	@Test
	public void secondaryInputStatusAsksTheServer() {
		String path = "/home/user/InputInfo/RStream";
		assertTrue(InputInfo.secondaryInputStatus(path, "ip", "udp://127.0.0.1:5000", "127.0.0.1"));
		assertFalse(InputInfo.secondaryInputStatus(path, "ip", "udp://127.0.0.1:5006", "127.0.0.1"));
	}
}
