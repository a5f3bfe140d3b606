/*
 * Base for the gateway connections, owning one socket. runLoop opens it, either plain with a 30
 * second connect timeout or through DeviceIdentity when useSsl is set, and then calls
 * onSocketConnected. It reads in a loop, passing each chunk to onDataReceived until end of stream
 * or an error, which is reported through onError before the socket is closed. The socket field is
 * guarded by lock while connecting, writing and closing but not during the blocking read, so
 * write2 can run while the reader waits.
 */
package com.cmcc.aoe.gateway.connection;

import android.content.Context;

import com.cmcc.aoe.util.DeviceIdentity;
import com.cmcc.aoe.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

public abstract class SocketWorker {
	
	private Socket socket;
	private Object lock;
	protected Context context;
	String host;
	int port;
	boolean useSsl;
	SocketWorkerThread reader;
	
	public SocketWorker() {
		socket = null;
		lock = new Object();
		reader = new SocketWorkerThread(this);
		
	}
	
	protected abstract void onDataReceived(byte[] data, int len);

	public abstract void onError(int error, String infomation);
	
	protected abstract void onSocketConnected();
	
	protected abstract void bindThreadName();
	
	/**
	 * Returns true when there is nothing to close. SSL sockets are closed directly, because
	 * SSLSocket does not support shutdownInput or shutdownOutput; plain sockets are half-closed
	 * both ways first. On IOException the result is false, and socket keeps its reference.
	 */
	protected final boolean closeSocket()
	{
		boolean success = true;
		
		synchronized (lock)
		{
			if (socket != null && socket.isConnected())
			{
				try
				{
					if (socket instanceof SSLSocket)
					{
						socket.close();
					} 
					else
					{
						try
						{
							socket.shutdownInput();
							socket.shutdownOutput();
						}
						catch (SocketException e)
						{
							//ignore.
						}
						finally
						{
							socket.close();
						}
					}
					
					socket = null;
				} 
				catch (IOException e)
				{
					success = false;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * A timeout of zero or less writes on the caller's thread with no limit. A positive one hands
	 * the write to a SocketWriter, which throws TimeoutException if the write runs longer. With no
	 * socket open, the call throws NullPointerException.
	 */
	public final void write2(byte[] data, int timeout) throws Exception
	{
		synchronized (lock)
		{	
			if(timeout <= 0)
			{
				socket.getOutputStream().write(data);
				return;
			}
			SocketWriter  wt = new SocketWriter(this);

			wt.doWrite(socket, data, timeout);
		}
	}
	
	synchronized void runLoop()
	{
		this.bindThreadName();
		// connection phase
		synchronized (lock) 
		{
			if (useSsl) 
			{
				// A null socket from the factory is reported as error -1 and ends the loop without
				// connecting.
				socket = DeviceIdentity.createSocket(context, host, port);
			
				if (socket != null) 
				{
					
				} 
				else 
				{
					this.onError(-1, "SSLUtil return null socket");
					return;
				}
			} 
			else 
			{
				if (!connect()) 
				{
					return;
				}
			}

			if (socket != null) 
			{
				// A socket that is not connected is reported as -3 and dropped.
				if (!socket.isConnected()) {
					this.onError(-3, "Timed out");
					socket = null;
					return;
				}
			}
		}
		
		this.onSocketConnected();

		// data communication phase
		InputStream inputStream;
		try 
		{
			inputStream = socket.getInputStream();
			// The same 1024-byte buffer is reused for every read, so onDataReceived must consume
			// or copy the first len bytes before returning.
			byte[] buf = new byte[1024];
			while (true) 
			{
				int len = inputStream.read(buf);
				if (len < 0) 
				{
					// End of stream is reported as error 0, while read failures below are reported
					// as -4.
					this.onError(0, "EOF");
					break;
				}

				this.onDataReceived(buf, len);

			}// end of while true

		} 
		catch (IOException e) 
		{
			Log.showTestInfo("SocketWorker", "do read is-->IOException");
			this.onError(-4, e.getMessage());
		}
		catch (Exception e)
		{
			Log.showTestInfo("SocketWorker", "do read is-->Exception");
			e.printStackTrace();
			this.onError(-4, e.getMessage());
		}

		// Whether reading ended at end of stream or by an exception, the socket is closed and
		// cleared here.
		synchronized (lock) 
		{
			this.closeSocket();
			socket = null;
		}

	}
	
	private boolean connect()
	{
		boolean success = true;
		socket = new Socket();
		InetSocketAddress addr = new InetSocketAddress(host, port);
		
		try 
		{
	    	// Connect waits up to 30000 ms; an IOException is reported as -1 and an invalid
	    	// address as -2, each clearing socket.
	    	socket.connect(addr, 30000);

		}
		catch(IOException e)
		{
			success = false;
			this.onError(-1, e.getMessage());
			socket = null;
		}
		catch(IllegalArgumentException e) 
		{
			success = false;
			this.onError(-2, e.getMessage());
			socket = null;
		}
			
		return success;
	}
	
}
