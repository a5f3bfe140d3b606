/*
 * Runs the gateway DNS lookup and routes replies to a DnsMessageProcessor. startSession sends a
 * lookup REG from a new InfoGetterStartThread, and startInfoRequest does the same from a
 * CountedInfoGetterThread that also counts runs. Both threads use this object's context and
 * replace its dnsWorker timeout thread.
 */
package com.cmcc.aoe.gateway.connection;

import android.content.Context;

import com.cmcc.aoe.listener.ConnectionListener;
import com.cmcc.aoe.processor.DnsMessageProcessor;
import com.cmcc.aoe.thread.ThreadName;
import com.cmcc.aoe.thread.ThreadRegistry;

public final class AoiGwInfoGetter extends BaseGwConnection {
	
	/**
	 * Timeout thread for the latest lookup; it is package-private so the start threads can
	 * interrupt and replace it.
	 */
	TimeoutCheckThread dnsWorker;
	/**
	 * Incremented by each CountedInfoGetterThread run, never by the startup thread.
	 */
	public static int runCount = 0;
	Context context;
	
	public AoiGwInfoGetter(ConnectionListener listener, Context context) {
		super(listener, context);
		processor = new DnsMessageProcessor(this);
		this.context = context;
	}

	@Override
	protected final void bindThreadName() {
		ThreadRegistry.bind(Thread.currentThread(),
				ThreadName.EAoiGwInfoGetter);

	}

	@Override
	protected final void startSession() {
		InfoGetterStartThread igt = new InfoGetterStartThread(this);
		igt.start();
	}

	@Override
	protected final void onStop() {

	}

	public final boolean send(String ip, int port) {
		return send(ip, port, false);
	}

	@Override
	public final void close()
	{
		super.close();
	}

	public final void startInfoRequest() {
		CountedInfoGetterThread igt = new CountedInfoGetterThread(this);
		igt.start();
		
	}

}
