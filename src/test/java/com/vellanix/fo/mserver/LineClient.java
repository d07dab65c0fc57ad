package com.vellanix.fo.mserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A plain socket client of the M server: one command a line.
 */
public class LineClient implements AutoCloseable {

	private final Socket socket;
	private final BufferedReader in;
	private final Writer out;

	public LineClient(int port) throws IOException {
		socket = new Socket("localhost", port);
		socket.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	public LineClient send(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
		return this;
	}

	public String read() throws IOException {
		return in.readLine();
	}

	/** Reads until a line starts with the prefix, and returns it. */
	public String readUntil(String prefix) throws IOException {
		String line;
		while ((line = in.readLine()) != null && !line.startsWith(prefix)) {
		}
		return line;
	}

	/** Logs in and reads the answer and the packed stock keys that follow it. */
	public String login(String name) throws IOException {
		send("L " + name);
		String answer = read();
		readUntil("I OK 0");
		return answer;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
