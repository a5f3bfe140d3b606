/*
 * Thread that runs its SocketWorker's connect-and-read loop.
 */
package com.cmcc.aoe.gateway.connection;

final class SocketWorkerThread extends Thread {

	SocketWorker worker;
	
	SocketWorkerThread(SocketWorker w) {
		worker = w;
	}
	
	public final void run() {
		worker.runLoop();
	}
}
