/*
 * Mutable bean describing one API: code, version, address and two flags, with a toString listing
 * every field for logging.
 */
package com.zentezo.fusion.domain.sdkconfig;

public class ApiEntity {
	private String apiCode;
	private String apiVer;
	/**
	 * The flags are Boolean objects, so an unset flag is null rather than false, and unboxing it
	 * would throw.
	 */
	private Boolean proxyMode;
	private String addr;
	private Boolean oauthFlag;

	public ApiEntity() {
	}

	public String getAddr() {
		return addr;
	}

	public String getApiCode() {
		return apiCode;
	}

	public String getApiVer() {
		return apiVer;
	}

	public Boolean getOauthFlag() {
		return oauthFlag;
	}

	public Boolean getProxyMode() {
		return proxyMode;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public void setApiCode(String apiCode) {
		this.apiCode = apiCode;
	}

	public void setApiVer(String apiVer) {
		this.apiVer = apiVer;
	}

	public void setOauthFlag(Boolean oauthFlag) {
		this.oauthFlag = oauthFlag;
	}

	public void setProxyMode(Boolean proxyMode) {
		this.proxyMode = proxyMode;
	}
	
	/**
	 * Fields print in declaration order, for example "ApiEntity [apiCode=a1, apiVer=1,
	 * proxyMode=null, addr=null, oauthFlag=true]".
	 */
	public String toString(){
		return "ApiEntity [apiCode=" + apiCode + ", apiVer=" + apiVer
				+ ", proxyMode=" + proxyMode + ", addr=" + addr
				+ ", oauthFlag=" + oauthFlag + "]";
		
	}

}
