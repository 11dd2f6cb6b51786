/*
 * Plain mutable holder for an input row's id, stream address, active flag and optional server
 * address, filled through setters. There is no validation and no defaults beyond Java's zero
 * values.
 */
package entity;

/**
 * One row of the input table.
 */
public class Input {

	private int id;
	private String udp;
	private boolean i_status;
	private String server_ip;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUdp() {
		return udp;
	}

	public void setUdp(String udp) {
		this.udp = udp;
	}

	public boolean isI_status() {
		return i_status;
	}

	public void setI_status(boolean i_status) {
		this.i_status = i_status;
	}

	public String getServer_ip() {
		return server_ip;
	}

	public void setServer_ip(String server_ip) {
		this.server_ip = server_ip;
	}
}
