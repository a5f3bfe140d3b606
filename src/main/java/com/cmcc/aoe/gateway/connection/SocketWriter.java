/*
 * Performs one socket write on its own thread so the caller can give up after a timeout. doWrite
 * starts the thread, waits until run has begun, then joins for at most the timeout. It throws
 * TimeoutException if the write is still running, or rethrows any exception the write recorded.
 */
package com.cmcc.aoe.gateway.connection;

import com.cmcc.aoe.util.Log;

import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

final class SocketWriter extends Thread {

	private Exception error = null;
	private Socket socket;
	private byte[] data;
	/**
	 * Released at the start of run, so the join timeout counts from when the write actually
	 * begins.
	 */
	private Semaphore startSignal = new Semaphore(0);

	public SocketWriter(SocketWorker workerThread)
	{

	}

	public final void doWrite(Socket socket, byte[] data, int timeout) throws Exception
	{
		this.socket = socket;
		this.data = data;
		this.start();
		Log.i("SocketWorker", "SocketWriter doWrite start");

		boolean needwait = true;
		while (needwait) {
			// Interruptions are swallowed and the wait repeats; clearing startSignal after the
			// first acquire keeps a retry from waiting on it again.
			try
			{
				if (startSignal != null) 
				{
					startSignal.acquire();
				}
				
				startSignal = null;
				this.join(timeout);
				needwait = false;
			}
			catch (Exception e) 
			{
				
			}
		}
		
		// With timeout 5000, a write still blocked 5000 ms after starting leaves the thread alive
		// and raises TimeoutException, while that thread keeps writing.
		if (this.isAlive()) 
		{
			Log.showTestInfo("SocketWorker", "SocketWriter doWrite timeout");
			throw new TimeoutException();
		}
		
		synchronized (this)
		{
			if (error != null) 
			{
				Log.e("SocketWorker", "SocketWriter doWrite exception");
				throw error;
			}
		}
		Log.showTestInfo("SocketWorker", "SocketWriter dorite complete");
	}

	public final void run() {
		try
		{
			startSignal.release();
			socket.getOutputStream().write(data);

		}
		catch (Exception e)
		{
			Log.showTestInfo("SocketWorker", "SocketWriter write Exception");
			synchronized (this) 
			{
				error = e;
			}
		}
	}
}
