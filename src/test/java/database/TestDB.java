/*
 * Lets tests set up and inspect the database directly, apart from the code under test. Every
 * helper opens its own connection through DBConnection, binds values by position and closes the
 * connection again, so calls share no state. Query results come back as plain text, which tests
 * compare as whole strings.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Test helper: empties the test database, adds rows and reads them back as text.
 */
public class TestDB {

	public static void clear() throws Exception {
		// Rows are removed but auto-increment counters keep counting, so tests use the ids
		// returned by inserts rather than fixed numbers.
		for (String table : new String[] { "input", "server_detail", "input_channels", "audio_track_details" })
			update("delete from " + table);
	}

	/** Runs one statement and returns the generated id, or 0. */
	public static int update(String sql, Object... values) throws Exception {
		try (Connection conn = new DBConnection().getConnection();
				PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			// A statement that generates no key, such as a delete, gives an empty key set and so
			// returns 0.
			return keys.next() ? keys.getInt(1) : 0;
		}
	}

	public static int addInput(String udp, boolean status, String server_ip) throws Exception {
		return update("insert into input(udp,i_status,server_ip) values(?,?,?)", udp, status, server_ip);
	}

	/** Each row as its columns joined with "|", one row a line. */
	public static String rows(String sql, Object... values) throws Exception {
		StringBuilder text = new StringBuilder();
		try (Connection conn = new DBConnection().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ResultSet rs = ps.executeQuery();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= columns; i++)
					text.append(i > 1 ? "|" : "").append(rs.getString(i));
				text.append("\n");
			}
		}
		return text.toString();
	}
}
