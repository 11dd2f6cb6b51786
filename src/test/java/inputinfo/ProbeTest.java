package inputinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import database.TestDB;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Probes a stream with two services that ffmpeg sends to udp://127.0.0.1:5000.
 */
public class ProbeTest {

	private static Process stream;
	private int id;

	@BeforeClass
	public static void send() throws Exception {
		stream = Streams.send(5000);
	}

	@AfterClass
	public static void stop() {
		stream.destroy();
	}

	@Before
	public void clear() throws Exception {
		TestDB.clear();
		id = TestDB.addInput("udp://127.0.0.1:5000", true, null);
	}

	private String rows() throws Exception {
		return TestDB.rows("select program_no,stream_name,v_codec from input_channels where input_id=? order by program_no", id)
				+ TestDB.rows("select channel_id,language,codec,bitrate from audio_track_details where input_id=?"
						+ " order by channel_id", id)
				+ TestDB.rows("select stream_count from input where id=?", id);
	}

	@Test
	public void inputUpdateFFprobeReplacesTheInputsRows() throws Exception {
		// Two channels, two audio tracks at 384000 each and stream_count 2 are expected. A second
		// run leaves the same rows, so the old rows are replaced rather than added to.
		String rows = "1|News|mpeg2video\n2|Sport|mpeg2video\n1|eng|mp2|384000\n2|fra|mp2|384000\n2\n";
		InputUpdate.inputUpdateFFprobe("udp://127.0.0.1:5000", id, null);
		assertEquals(rows, rows());
		InputUpdate.inputUpdateFFprobe("udp://127.0.0.1:5000", id, null);
		assertEquals(rows, rows());
	}

	@Test
	public void inputUpdateFFprobeThroughTheSecondaryStoresAStreamWithoutCodec() throws Exception {
		TestDB.update("insert into server_detail(server_ip,remark) values('127.0.0.2','Secondary')");
		HttpServer secondary = HttpServer.create(new InetSocketAddress("127.0.0.2", 8000), 0);
		secondary.createContext("/StreamExtracter", exchange -> {
			// The reply has one program with one stream and no codec, so the stored codec becomes
			// 'no codec', the language Default and the bitrate null.
			byte[] reply = "{\"programs\":[{\"program_num\":3,\"tags\":{\"service_name\":\"Radio\"},\"streams\":[{\"index\":0}]}]}"
					.getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		secondary.start();
		try {
			InputUpdate.inputUpdateFFprobe("udp://127.0.0.1:5000", id, "127.0.0.2");
		} finally {
			// stop(0) frees port 8000 at once, even when the call above throws.
			secondary.stop(0);
		}
		assertEquals("3|Radio|no codec\n3|Default|no codec|null\n1\n", rows());
	}

	@Test
	public void readInputFileRunsTheInputCheckScriptOnTheInput() {
		// Nothing listens on 5010, and the url holds $ and a quote, yet the script must still
		// receive it whole and echo it in its error.
		String address = "http://127.0.0.1:5010/live$1?name=a'b";
		assertTrue(InputUpdate.readInputFile(address).contains(address + ": Connection refused"));
		String output = InputUpdate.readInputFile("udp://127.0.0.1:5000");
		assertTrue(output, output.contains("Program 2") && output.contains("Sport"));
	}
}
