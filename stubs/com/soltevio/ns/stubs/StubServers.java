package com.soltevio.ns.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in launcher, not part of the product: binds the in-memory MongoDB replacement
 * (de.bwaldvogel:mongo-java-server) and the CAS stand-in (CasServerStub) to 127.0.0.1 on the
 * configured ports (-Dmongo.port, default 27017; -Dcas.port, default 8081) and waits.
 * Everything stored is lost when it stops.
 */
public class StubServers {

	public static MongoServer startMongo(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) throws Exception {
		int mongoPort = Integer.getInteger("mongo.port", 27017);
		int casPort = Integer.getInteger("cas.port", 8081);
		startMongo(mongoPort);
		CasServerStub.start(casPort);
		System.out.println("MongoDB replacement on 127.0.0.1:" + mongoPort + ", CAS stand-in on http://localhost:"
				+ casPort + "/cas; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
