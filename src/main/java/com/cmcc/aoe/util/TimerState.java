/*
 * Lists four timer states: stopped, running, stopping and resetting.
 */
package com.cmcc.aoe.util;

enum TimerState {
	TimerStopped,
	TimerRunning,
	TimerStopping,
    TimerReseting,;
}
