/*
 * Feeds InputUpdate JSON directly, without any stream, and checks the channel, audio and
 * stream_count rows of one input that is created fresh before each test. In the analyzer format,
 * services point to pids by id, and each pid's description supplies the codec and resolution.
 */
package inputinfo;

import static org.junit.Assert.assertEquals;

import database.TestDB;

import org.junit.Before;
import org.junit.Test;

public class InputUpdateTest {

	private int id;

	@Before
	public void clear() throws Exception {
		TestDB.clear();
		id = TestDB.addInput("udp://127.0.0.1:5000", true, null);
	}

	private String channels() throws Exception {
		return TestDB.rows("select program_no,stream_name,v_codec,provider,resolution from input_channels"
				+ " where input_id=? order by program_no", id);
	}

	private String audio() throws Exception {
		return TestDB.rows("select channel_id,language,codec,bitrate from audio_track_details where input_id=?"
				+ " order by channel_id", id);
	}

	private String streamCount() throws Exception {
		return TestDB.rows("select stream_count from input where id=?", id);
	}

	/**
	 * Service 1 owns pids 256 (video) and 257 (audio), and service 2 owns 258 and 259. Only the
	 * first audio language changes between runs.
	 */
	private static String analyzerJson(String language) {
		return "{\"services\":[{\"id\":1,\"name\":\"News (HD)\",\"provider\":\"P1\",\"bitrate\":1000,\"pids\":[256,257]},"
				+ "{\"id\":2,\"name\":\"Sport\",\"provider\":\"P2\",\"bitrate\":2000,\"pids\":[258,259]}],"
				+ "\"pids\":[{\"id\":256,\"description\":\"h264 (1280x720, 25 fps)\",\"video\":true,\"audio\":false},"
				+ "{\"id\":257,\"description\":\"mp2\",\"video\":false,\"audio\":true,\"language\":\"" + language + "\"},"
				+ "{\"id\":258,\"description\":\"mpeg2video (720x576, 25 fps)\",\"video\":true,\"audio\":false},"
				+ "{\"id\":259,\"description\":\"aac\",\"video\":false,\"audio\":true,\"language\":\"fra\"}]}";
	}

	@Test
	public void updateStoresEachServiceAndUpdatesOnTheNextRun() throws Exception {
		InputUpdate.update(analyzerJson("eng"), id);
		// The codec keeps the whole pid description, the resolution is taken from inside its
		// parentheses up to the comma, and the name is cut at '(' as in InputDB.
		String channels = "1|News |h264 (1280x720, 25 fps)|P1|1280x720\n"
				+ "2|Sport|mpeg2video (720x576, 25 fps)|P2|720x576\n";
		assertEquals(channels, channels());
		// Each audio row takes its bitrate from its service and not from its pid.
		assertEquals("1|eng|mp2|1000\n2|fra|aac|2000\n", audio());
		assertEquals("2\n", streamCount());

		// A second run updates the rows in place without duplicates; only the language changes.
		InputUpdate.update(analyzerJson("deu"), id);
		assertEquals(channels, channels());
		assertEquals("1|deu|mp2|1000\n2|fra|aac|2000\n", audio());
	}

	@Test
	public void newFileUpdateStoresEachServiceWithItsHexServiceId() throws Exception {
		InputUpdate.newFileUpdate("[{\"Service ID\":\"0x1A\",\"Service Name\":\"News\",\"Resolution\":\"720x576\","
				+ "\"Video Codec\":\"mpeg2\",\"Audio Codec\":\"mp2\",\"Bitrate\":\"4000\"},"
				+ "{\"Service ID\":\"10\",\"Service Name\":\"Sport\",\"Resolution\":\"1920x1080\","
				+ "\"Video Codec\":\"h264\",\"Audio Codec\":\"aac\",\"Bitrate\":\"8000\"}]", id);
		// Both ids are read as hex: 0x1A gives 26 and 10 gives 16, so Sport sorts first. The
		// provider is empty and both audio rows get Default.
		assertEquals("16|Sport|h264||1920x1080\n26|News|mpeg2||720x576\n", channels());
		assertEquals("16|Default|aac|8000\n26|Default|mp2|4000\n", audio());
		assertEquals("2\n", streamCount());
	}
}
