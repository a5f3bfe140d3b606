/*
 * Runs the given task's execute method once on a thread of its own.
 */
package com.cmcc.aoe.util;

final class TimerThread extends Thread{
	
	private DeviceIdentity task;

	TimerThread(DeviceIdentity task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.execute();
	}
}
