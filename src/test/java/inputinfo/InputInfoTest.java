package inputinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import database.TestDB;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class InputInfoTest {

	/** Starts the program as its own process, as its users do, and reads its log. */
	@Test
	public void pollStartsAProbeOnlyForActiveInputsLocallyOrThroughTheSecondary() throws Exception {
		TestDB.clear();
		TestDB.update("insert into server_detail(server_ip,remark) values('127.0.0.1','Secondary')");
		TestDB.addInput("udp://127.0.0.1:5000", true, null);
		TestDB.addInput("udp://127.0.0.1:5002", true, "127.0.0.1");
		TestDB.addInput("udp://127.0.0.1:5004", false, null);
		File log = File.createTempFile("inputinfo", ".log");
		Process program = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "inputinfo.InputInfo")
				.redirectErrorStream(true).redirectOutput(log).start();
		String text = "";
		try {
			for (int i = 0; i < 60 && !text.contains("url--"); i++) {
				Thread.sleep(500);
				text = Files.readString(log.toPath());
			}
		} finally {
			program.destroy();
			log.delete();
		}
		assertTrue(text, text.contains("udp: udp://127.0.0.1:5004"));
		assertFalse(text, text.contains("udp is---127.0.0.1:5004"));
		assertTrue(text, text.contains("udp is---127.0.0.1:5000"));
		assertTrue(text, text.contains("url--http://127.0.0.1:8000/getInputDetail"));
	}
}
