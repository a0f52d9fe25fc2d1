package com.misator.android;

import org.junit.After;
import org.junit.Before;

/** A test against the stand-in server (stubs/server), with the Android host's part played by Host. */
public abstract class LiveTest {
	protected StubServer server;
	protected Host host;

	@Before
	public void startServerAndHost() throws Exception {
		server = StubServer.start();
		host = new Host();
		host.pump();
	}

	@After
	public void closeHostAndServer() throws Exception {
		host.close();
		server.close();
	}
}
