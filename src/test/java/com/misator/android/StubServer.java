/*
 * Starts the backend under node, reads the port it reports and publishes the base URL in two
 * system properties; close stops the process. start runs npm install only when node_modules is
 * absent, and gives every run a new temporary data directory.
 */
package com.misator.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in backend (stubs/server) on a free loopback port and points ServerApi at it. */
public class StubServer {
	private final Process process;
	private final int port;

	private StubServer(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	public static StubServer start() throws IOException, InterruptedException {
		File dir = new File("stubs/server");
		// && short-circuits, so npm runs only without node_modules, and a nonzero exit aborts the
		// start.
		if (!new File(dir, "node_modules").isDirectory()
				&& new ProcessBuilder("npm", "install", "--no-audit", "--no-fund").directory(dir)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start().waitFor() != 0) {
			throw new IOException("npm install failed in " + dir);
		}
		String data = Files.createTempDirectory("stub-server").toString();
		// Port 0 lets the server pick a free port; its first output line must be listening
		// followed by that port.
		Process process = new ProcessBuilder("node", "server.js", "--port", "0", "--data", data).directory(dir)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// readLine blocks until that line arrives; null means the output ended first.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("listening ")) {
			process.destroy();
			throw new IOException("stub server did not start: " + line);
		}
		StubServer server = new StubServer(process, Integer.parseInt(line.substring("listening ".length()).trim()));
		// Both properties get the same URL.
		System.setProperty("wtt.api_url", server.url());
		System.setProperty("wtt.node_host", server.url());
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}

	public void close() throws InterruptedException {
		// Waits at most 5 s for the process to exit.
		process.destroy();
		process.waitFor(5, TimeUnit.SECONDS);
	}
}
