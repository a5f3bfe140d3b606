/*
 * Mutable bean holding a channel, uuid and API version, each read and written through a plain
 * getter and setter; all start null.
 */
package com.zentezo.fusion.domain.caiyun;

public class ChooseHead {
	private String channel;
	private String uuid;
	private String apiversion;

	public ChooseHead() {
	}

	public String getApiversion() {
		return apiversion;
	}

	public String getChannel() {
		return channel;
	}

	public String getUuid() {
		return uuid;
	}

	public void setApiversion(String ver) {
		this.apiversion = ver;
	}

	public void setChannel(String chan) {
		this.channel = chan;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
