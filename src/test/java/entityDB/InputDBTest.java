/*
 * Checks InputDB against the real test database, which is wiped before every test so ids and row
 * order are predictable. Rows are set up with TestDB or with InputDB's own inserts and read back
 * as text, so each assertion states exactly which columns and rows a method leaves behind. One
 * test overrides getConnection to throw, which shows the methods report failure as an empty list,
 * 0 or false instead of throwing.
 */
package entityDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import database.TestDB;

import entity.Input;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class InputDBTest {

	private final InputDB db = new InputDB();

	@Before
	public void clear() throws Exception {
		TestDB.clear();
	}

	private String channels(int input_id) throws Exception {
		return TestDB.rows("select program_no,stream_name,v_codec,resolution from input_channels where input_id=?"
				+ " order by program_no", input_id);
	}

	@Test
	public void lookupsAndStatusSwitch() throws Exception {
		int on = TestDB.addInput("udp://127.0.0.1:5000", true, null);
		int off = TestDB.addInput("udp://127.0.0.1:5002", false, "127.0.0.1");

		// Both inputs come back whatever their i_status, and the row added second comes first; the
		// next assertions depend on that order.
		List<Input> all = db.getActiveInputsIPTV();
		assertEquals(2, all.size());
		assertEquals(off, all.get(0).getId());
		assertEquals("127.0.0.1", all.get(0).getServer_ip());
		assertTrue(all.get(1).isI_status());
		assertEquals(2, db.getActiveInputsOTT().size());

		List<Input> one = db.getActiveInputsIPTV_check("udp://127.0.0.1:5000");
		assertEquals(1, one.size());
		assertEquals(on, one.get(0).getId());
		// A prefix of a stored address finds nothing, so the lookup matches the whole address.
		assertTrue(db.getActiveInputsIPTV_check("udp://127.0.0.1:500").isEmpty());

		// After the status switch the same lookup still finds the row, so it filters on the
		// address and not on i_status.
		assertTrue(db.updateStreamInputStatus(on, false));
		assertFalse(db.getActiveInputsIPTV_check("udp://127.0.0.1:5000").get(0).isI_status());
	}

	@Test
	public void isSecondaryReadsTheLastRemarkOfTheServer() throws Exception {
		// Server .3 has two rows and only its later remark, Primary, decides. The remark
		// 'Secondary server' still counts, and a server with no rows is not secondary.
		TestDB.update("insert into server_detail(server_ip,remark) values('127.0.0.2','Secondary server'),"
				+ "('127.0.0.3','Secondary'),('127.0.0.3','Primary')");
		assertTrue(db.isSecondary("127.0.0.2"));
		assertFalse(db.isSecondary("127.0.0.3"));
		assertFalse(db.isSecondary("127.0.0.4"));
	}

	@Test
	public void cleanUpsDeleteOneInputsRowsOrThoseOfRemovedInputs() throws Exception {
		int a = TestDB.addInput("udp://127.0.0.1:5000", true, null);
		int b = TestDB.addInput("udp://127.0.0.1:5002", true, null);
		// b + 100 has no input row, so its channel and audio rows are orphans for the by-input
		// cleanups below.
		for (int input : new int[] { a, b, b + 100 }) {
			db.insertInputChannels("Channel", "h264", 1, input, "");
			db.insertAudioTrack("eng", "mp2", input, 1, "128000");
		}
		String ids = "select input_id from %s order by input_id";

		assertTrue(db.deleteInputChannels(a));
		assertTrue(db.deleteTrackbyInputID(a));
		assertEquals(b + "\n" + (b + 100) + "\n", TestDB.rows(String.format(ids, "input_channels")));
		assertEquals(b + "\n" + (b + 100) + "\n", TestDB.rows(String.format(ids, "audio_track_details")));

		// These remove rows whose input_id has no input row. The rows of a are already gone, so
		// only those of b remain.
		assertTrue(db.deleteInputChannelsBYInput());
		assertTrue(db.deleteAudioTrackByInput());
		assertEquals(b + "\n", TestDB.rows(String.format(ids, "input_channels")));
		assertEquals(b + "\n", TestDB.rows(String.format(ids, "audio_track_details")));
	}

	@Test
	public void namesAreCutAtTheFirstParenthesis() throws Exception {
		// The name is cut before the first '(' and keeps the space in front of it. A '(' at the
		// very end leaves the name whole.
		db.insertInputChannels("News (HD) (1)", "h264", 1, 7, "");
		db.insertInputChannels("Sport(", "h264", 2, 7, "");
		assertEquals("1|News |h264|null\n2|Sport(|h264|null\n", channels(7));
	}

	@Test
	public void updateResolutionTakesTheTextAfterTheLastParenthesisUpToAComma() throws Exception {
		db.insertInputChannels("News", "h264", 1, 7, "");
		db.insertInputChannels("Sport", "h264", 2, 7, "");
		// The last '(' starts "(1280x720, 25 fps)", and the text from there up to the comma gives
		// 1280x720.
		assertTrue(db.updateResolution(7, 1, "h264 (main) (1280x720, 25 fps)"));
		// There is no comma, so the text runs to the end and keeps the closing parenthesis.
		assertTrue(db.updateResolution(7, 2, "h264 (1280x720)"));
		// With no '(' the call still returns true, but the stored resolution stays as set above.
		assertTrue(db.updateResolution(7, 2, "h264"));
		assertEquals("1|News|h264|1280x720\n2|Sport|h264|1280x720)\n", channels(7));
	}

	@Test
	public void updateInputChannelsKeepsTheStoredNameOnlyForAnUnknownName() throws Exception {
		db.insertInputChannels("News", "h264", 1, 7, "");
		// The stored name survives only when the new name is Unknown; the codec still changes.
		assertTrue(db.updateInputChannels(7, "Unknown", 1, "hevc", "P", "program_no", "1"));
		assertEquals("1|News|hevc|null\n", channels(7));
		// Any other name replaces the stored one, cut at its first '(' as on insert.
		assertTrue(db.updateInputChannels(7, "Sport (HD)", 1, "mpeg2", "P", "program_no", "1"));
		assertEquals("1|Sport |mpeg2|null\n", channels(7));
	}

	@Test
	public void anUnreachableDatabaseGivesEmptyListsZeroAndFalse() throws Exception {
		InputDB down = new InputDB() {
			@Override
			public Connection getConnection() throws SQLException {
				throw new SQLException("unreachable");
			}
		};
		assertTrue(down.getActiveInputsIPTV().isEmpty());
		// A count that cannot reach the database reads as 0.
		assertEquals(0, down.getCountForInputAndAudioAndProgramNo(7, "audio", 1));
		assertFalse(down.insertInputChannels("News", "h264", 1, 7, ""));
	}

	@Test
	public void failedInsertsReturnFalse() throws Exception {
		// The database rejects names this long here, so both inserts report false and leave no
		// row.
		String tooLong = "x".repeat(300);
		assertFalse(db.insertInputChannels(tooLong, "h264", 1, 7, ""));
		assertFalse(db.insertAudioTrack(tooLong, "mp2", 7, 1, ""));
		assertEquals("", channels(7));
	}
}
