CREATE TABLE IF NOT EXISTS input (
	id INT AUTO_INCREMENT PRIMARY KEY,
	udp VARCHAR(255) NOT NULL,
	i_status BOOLEAN NOT NULL DEFAULT TRUE,
	server_ip VARCHAR(64),
	stream_count INT NOT NULL DEFAULT 0,
	created_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
	updated_date DATETIME
);

CREATE TABLE IF NOT EXISTS server_detail (
	id INT AUTO_INCREMENT PRIMARY KEY,
	server_ip VARCHAR(64) NOT NULL,
	remark VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS input_channels (
	id INT AUTO_INCREMENT PRIMARY KEY,
	input_id INT NOT NULL,
	stream_name VARCHAR(255),
	program_no INT,
	v_codec VARCHAR(255),
	provider VARCHAR(255),
	resolution VARCHAR(64),
	isactive BOOLEAN,
	created_date DATETIME,
	updated_date DATETIME
);

CREATE TABLE IF NOT EXISTS audio_track_details (
	id INT AUTO_INCREMENT PRIMARY KEY,
	channel_id INT,
	input_id INT NOT NULL,
	stream_index INT,
	track_type INT,
	codec VARCHAR(255),
	language VARCHAR(64),
	bitrate VARCHAR(64),
	isactive BOOLEAN,
	created_date DATETIME,
	updated_date DATETIME
);
