/*
 * Single-method callback that receives a request's result as a string.
 */
package com.zentezo.fusion.callback;

public interface FusionCallBack {
	public void postExecute(String result);
}
