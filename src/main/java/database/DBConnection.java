/*
 * Loads db.properties from the classpath root on every call and opens a fresh JDBC connection,
 * which the caller must close. The url, user and password come straight from that file.
 */
package database;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a new MariaDB connection with the url, user and password of db.properties.
 */
public class DBConnection {

	public Connection getConnection() throws IOException, SQLException {
		Properties properties = new Properties();
		try (InputStream in = DBConnection.class.getResourceAsStream("/db.properties")) {
			properties.load(in);
		}
		return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
				properties.getProperty("password"));
	}
}
