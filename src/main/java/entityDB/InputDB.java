/*
 * Reads and writes the input, input_channels, audio_track_details and server_detail tables over
 * JDBC. Each method opens its own connection with the inherited getConnection and closes it in
 * finally. Failures are caught, their message printed, and reported through the return value:
 * false, zero, or the rows gathered so far. Channel rows are keyed by input_id plus program_no,
 * and audio rows by input_id plus channel_id, which holds the program number. Stream names and
 * codec strings containing "(" are trimmed, or parsed for a resolution.
 */
package entityDB;

import database.DBConnection;

import entity.Input;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class declares no fields of its own, so its methods do not depend on one another and can be
 * called in any order.
 */
public class InputDB extends DBConnection {

	/**
	 * Returns every input row regardless of status, sorted by i_status and then created_date. If
	 * the query fails partway, the list holds only the rows mapped before the failure.
	 */
	public List<Input> getActiveInputsIPTV() throws SQLException {
		List<Input> content = new ArrayList<Input>();
		Connection conn = null;
		try {

			conn = getConnection();
			String sql = "select*from input  order by i_status,created_date  ";
			System.out.println("sql list:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			// Each row becomes a fresh Input carrying id, udp, i_status and server_ip; every other
			// column is ignored.
			while (rs.next()) {
				Input object = new Input();
				object.setId(rs.getInt("id"));
				object.setUdp(rs.getString("udp"));
				object.setI_status(rs.getBoolean("i_status"));
				object.setServer_ip(rs.getString("server_ip"));
				content.add(object);
			}
			rs.close();
			conn.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return content;
		} finally {
			if (conn != null)
				conn.close();
		}
		return content;
	}

	
	/**
	 * Uses the same row mapping as getActiveInputsIPTV but keeps only rows whose udp equals the
	 * argument, bound as a parameter. An empty list means either no match or a failed query.
	 */
	public List<Input> getActiveInputsIPTV_check(String udp) throws SQLException {
		List<Input> content = new ArrayList<Input>();
		Connection conn = null;
		try {

			conn = getConnection();
			String sql = "select*from input  where udp=?";
			System.out.println("sql list:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, udp);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Input object = new Input();
				object.setId(rs.getInt("id"));
				object.setUdp(rs.getString("udp"));
				object.setI_status(rs.getBoolean("i_status"));
				object.setServer_ip(rs.getString("server_ip"));
				content.add(object);
			}
			rs.close();
			conn.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return content;
		} finally {
			if (conn != null)
				conn.close();
		}
		return content;
	}
	/**
	 * Reads all input rows without ordering and, unlike the other readers, leaves server_ip unset
	 * on each Input.
	 */
	public List<Input> getActiveInputsOTT() throws SQLException {
		List<Input> content = new ArrayList<Input>();
		Connection conn = null;
		try {
			conn = getConnection();
			String sql = "select*from input";
			System.out.println("sql list:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Input object = new Input();
				object.setId(rs.getInt("id"));
				object.setUdp(rs.getString("udp"));
				object.setI_status(rs.getBoolean("i_status"));
				content.add(object);
			}
			rs.close();
			conn.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return content;
		} finally {
			if (conn != null)
				conn.close();
		}
		return content;
	}

	/**
	 * The boolean is concatenated into the SQL as the literal true or false. The method returns
	 * true even when no row has this id, because the update count is never checked; false means an
	 * exception was thrown.
	 */
	public boolean updateStreamInputStatus(int id, boolean status) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;

			String sql = "update input set i_status=" + status + ",updated_date=now()  where id=" + id;
			System.out.println("sql:" + sql);
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			conn.close();
		} catch (Exception sqle) {
			System.out.println(sqle.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Returns whether the server's remark contains "Secondary". If several rows match the ip, only
	 * the last row read decides; with no rows the result stays false.
	 */
	public boolean isSecondary(String server_ip) throws SQLException {
		boolean status = false;
		Connection conn = null;
		try {

			conn = getConnection();
			String sql = "select remark from server_detail where server_ip=?";
			System.out.println("sql list:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, server_ip);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				System.out.println(rs.getString("remark"));
				// The match is case-sensitive: "Secondary node" gives true, "secondary node" gives
				// false. A null remark throws inside the loop, is caught, and the status held so
				// far is returned.
				if (rs.getString("remark").contains("Secondary")) {
					status = true;
				} else {
					status = false;
				}
			}
			rs.close();
			conn.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return status;
		} finally {
			if (conn != null)
				conn.close();
		}
		return status;
	}

	/**
	 * Deletes every channel row of one input and returns true whether zero or many rows went.
	 */
	public boolean deleteInputChannels(int input_id) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "delete from input_channels where input_id=" + input_id;
			System.out.println("sql del:" + sql);
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * type picks the table, ignoring case: "inputchannel" counts input_channels and "audio" counts
	 * audio_track_details. Any other value leaves the SQL empty, so prepare or execute fails, the
	 * error is caught and 0 is returned.
	 */
	public int getCountForInputAndAudio(int input_id, String type) throws SQLException {
		int count = 0;
		Connection conn = null;
		try {
			conn = getConnection();
			String sql = "";
			if (type.equalsIgnoreCase("inputchannel")) {
				sql = "select count(id) as count from input_channels where  input_id=" + input_id;
			} else if (type.equalsIgnoreCase("audio")) {
				sql = "select count(id) as count from audio_track_details where input_id=" + input_id;
			}
			System.out.println("sql count:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			// A count query yields a single row, so this loop reads the value once.
			while (rs.next()) {
				count = rs.getInt("count");
			}
			System.out.println("count----" + count);
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return count;
		} finally {
			if (conn != null)
				conn.close();
		}
		return count;
	}

	/**
	 * pno is matched against program_no for channels but against channel_id for audio, because
	 * insertAudioTrack stores the program number in channel_id.
	 */
	public int getCountForInputAndAudioAndProgramNo(int input_id, String type, int pno) throws SQLException {
		int count = 0;
		Connection conn = null;
		try {
			conn = getConnection();
			String sql = "";
			if (type.equalsIgnoreCase("inputchannel")) {
				sql = "select count(id) as count from input_channels where  input_id=" + input_id + " and program_no="
						+ pno;
			} else if (type.equalsIgnoreCase("audio")) {
				sql = "select count(id) as count from audio_track_details where input_id=" + input_id
						+ " and channel_id=" + pno;
			}
			System.out.println("sql count:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt("count");
			}
			System.out.println("count----" + count);
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return count;
		} finally {
			if (conn != null)
				conn.close();
		}
		return count;
	}

	/**
	 * Mirrors deleteInputChannels for audio tracks but prints no SQL.
	 */
	public boolean deleteTrackbyInputID(int id) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "delete from audio_track_details where input_id=" + id;
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Stores the given stream_count and stamps updated_date. It returns true whether or not a row
	 * matched.
	 */
	public boolean updateStreamInputStatusAdd(int id, int stream_count) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "update input set stream_count=" + stream_count + ",updated_date=now() where id=" + id;
			System.out.println("update sql---" + sql);
			stmt = conn.prepareStatement(sql);
			stmt.execute();
			conn.close();
		} catch (Exception sqle) {
			System.out.println(sqle.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Inserts a channel row that is active at once and dated now.
	 */
	public boolean insertInputChannels(String stream_name, String v_codec, int program_no, int input_id,
			String provider) throws SQLException {
		Connection conn = null;
		try {
			// The name is cut at its first "(": "News HD(1920x1080)" becomes "News HD", keeping
			// the trailing space. With "Sports(" the split drops the trailing empty piece, leaving
			// one part, so the name is kept unchanged.
			if (stream_name.contains("(")) {
				String[] parts = stream_name.split("\\(");
				System.out.println(parts[0]);
				if (parts.length > 1) {
					stream_name = parts[0];
				}
			}
			conn = getConnection();
			PreparedStatement stmt = null;
			// input_id and program_no are written into the SQL text. The three ? placeholders take
			// stream_name, v_codec and provider in that order, matching the setString calls.
			String sql = "insert into input_channels(" + "input_id,"
					+ "stream_name,program_no,v_codec,isactive,created_date,provider)" + " values(" + input_id + ","
					+ "?," + program_no + ",?,true," + "now()" + ",?)";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, stream_name);
			stmt.setString(2, v_codec);
			stmt.setString(3, provider);
			stmt.execute();

			conn.close();
		} catch (Exception sqle) {
			System.out.println(sqle.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Counts rows of tablename for one input where fieldname equals fieldvalue. Table and column
	 * go into the SQL text, so they must be real identifiers; only the value is bound. Errors
	 * yield 0.
	 */
	public int checkData(String fieldname, String fieldvalue, String tablename, int inputid) throws SQLException {
		int count = 0;
		Connection conn = null;
		try {
			conn = getConnection();
			String sql = "select count(id) as count from " + tablename + " where  input_id=" + inputid + " and " + fieldname
					+ "=?";

			System.out.println("sql count:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, fieldvalue);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt("count");
			}
			System.out.println("count----" + count);
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return count;
		} finally {
			if (conn != null)
				conn.close();
		}
		return count;
	}

	/**
	 * Like checkData, but it also requires the checkingkey column to contain "(", the same marker
	 * that updateResolution looks for before parsing a codec string.
	 */
	public int hasResolution(String fieldname, String fieldvalue, String tablename, int inputid, String checkingkey)
			throws SQLException {
		int count = 0;
		Connection conn = null;
		try {
			conn = getConnection();
			String sql = "select count(id) as count from " + tablename + " where  input_id=" + inputid + " and " + fieldname
					+ "=? and " + checkingkey + "  like '%(%'";

			System.out.println("sql count:" + sql);
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, fieldvalue);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				count = rs.getInt("count");
			}
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return count;
		} finally {
			if (conn != null)
				conn.close();
		}
		return count;
	}

	/**
	 * Rewrites program_no, v_codec and provider on every channel row of the input where fieldname
	 * equals fieldvalue. A null stream_name throws at the lower-casing, is caught, and false is
	 * returned.
	 */
	public boolean updateInputChannels(int inputid, String stream_name, int pno, String vcodec, String provider,
			String fieldname, String fieldvalue) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "";

			// an unknown stream name keeps the stored name
			boolean unknownName = stream_name.toLowerCase().contains("unknown");
			if (unknownName) {
				sql = "update input_channels set " + "program_no=" + pno + "," + "v_codec=?,"
						+ "provider=?," + "" + "updated_date=now() where input_id=" + inputid + " and "
						+ fieldname + "=?";
			} else {
				// A known name is trimmed at its first "(" exactly as in insertInputChannels, so
				// stored names stay comparable.
				if (stream_name.contains("(")) {
					String[] parts = stream_name.split("\\(");
					System.out.println(parts[0]);
					if (parts.length > 1) {
						stream_name = parts[0];
					}
				}
				sql = "update input_channels set " + "stream_name=?,program_no=" + pno + ","
						+ "v_codec=?," + "provider=?," + "updated_date=now() where "
						+ "input_id=" + inputid + " and " + fieldname + "=?";
			}

			System.out.println("sql:" + sql);

			stmt = conn.prepareStatement(sql);
			// Placeholder positions shift with the branch. For an unknown name, vcodec is 1,
			// provider 2 and fieldvalue 3; otherwise stream_name takes 1 and the rest move up by
			// one. The binding order must follow the ? order in the SQL.
			int index = 1;
			if (!unknownName) {
				stmt.setString(index++, stream_name);
			}
			stmt.setString(index++, vcodec);
			stmt.setString(index++, provider);
			stmt.setString(index, fieldvalue);
			stmt.execute();
			conn.close();
		} catch (Exception sqle) {
			System.out.println(sqle.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Updates codec, language and bitrate of the audio rows for one input and channel id. The
	 * binding order codec, language, bitrate matches the SQL.
	 */
	public boolean updateAudioTrack(int inputid, String language, String codec, String bitrate, int channelid)
			throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "update audio_track_details set " + "codec=?,language=?"
					+ ",bitrate=?," + "" + "updated_date=now() where input_id=" + inputid
					+ " and channel_id=" + channelid;

			System.out.println("sql:" + sql);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, codec);
			stmt.setString(2, language);
			stmt.setString(3, bitrate);
			stmt.execute();
			conn.close();
		} catch (Exception sqle) {
			System.out.println(sqle.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Inserts an active audio track whose channel_id is the program number, with fixed
	 * stream_index and track_type values. The placeholders take codec, language and bitrate, in
	 * the same order as their columns.
	 */
	public boolean insertAudioTrack(String language, String codec, int input_id, int program_no, String bitrate)
			throws ClassNotFoundException, SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "insert into audio_track_details("
					+ "channel_id,input_id,stream_index,track_type,codec,language,isactive,created_date,bitrate)"
					+ "values(" + program_no + "," + input_id + ",1,2," + "?," + "?,"
					+ "true,now(),?)";
			System.out.println("sql insert codec:" + sql);

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, codec);
			stmt.setString(2, language);
			stmt.setString(3, bitrate);
			stmt.execute();
			conn.close();
		} catch (Exception e) {
			System.out.println("Insert Codec:" + e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Removes channel rows whose input_id no longer exists in input, however many there are, and
	 * returns true even if none matched.
	 */
	public boolean deleteInputChannelsBYInput() throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "delete from input_channels where input_id not in(select id from input)";
			System.out.println("sql del:" + sql);
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Does the same orphan cleanup for audio tracks as deleteInputChannelsBYInput does for
	 * channels.
	 */
	public boolean deleteAudioTrackByInput() throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "delete from audio_track_details where input_id not in(select id from input)";
			System.out.println("sql del:" + sql);
			stmt = conn.prepareStatement(sql);
			stmt.executeUpdate();
			conn.close();

		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Nothing runs unless vcodec contains "(", and in that case true is returned without touching
	 * the database.
	 */
	public boolean updateResolution(int inputid, int program_no, String vcodec) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			if (vcodec.contains("(")) {
				// The database extracts the resolution: the inner SUBSTRING_INDEX keeps the text
				// after the last "(", and the outer one keeps what precedes the first ",". For
				// example, "h264(1920x1080,25fps)" gives "1920x1080,25fps)" and then "1920x1080".
				// "h264(720p)" has no comma, so "720p)" is stored with its bracket.
				String sql = "update input_channels  set " + "resolution="
						+ "SUBSTRING_INDEX(SUBSTRING_INDEX(?, \"(\", -1),\",\",1) "
						+ " where input_id=" + inputid + " and program_no=" + program_no;
				System.out.println("sql:" + sql);
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, vcodec);
				stmt.execute();
				conn.close();
			}
		} catch (Exception sqle) {
			System.out.println("update updateResolution" + sqle.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

	/**
	 * Stores the resolution exactly as given, with no parsing, for one input and program number.
	 * It returns true even when no row matches.
	 */
	public boolean updateResolution1(int inputid, int program_no, String resolution) throws SQLException {
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement stmt = null;
			String sql = "update input_channels  set resolution=? where input_id=" + inputid
					+ " and program_no=" + program_no;
			System.out.println("sql:" + sql);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, resolution);
			stmt.execute();
			conn.close();

		} catch (Exception sqle) {
			System.out.println("update updateResolution" + sqle.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.close();
		}
		return true;
	}

}
