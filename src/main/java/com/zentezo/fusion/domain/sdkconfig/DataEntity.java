/*
 * Mutable bean for an SDK configuration: version, update URL and a raw list of services, with a
 * toString for logging.
 */
package com.zentezo.fusion.domain.sdkconfig;

import java.util.List;

public class DataEntity {
	private String sdkVersion;
	private String updateUrl;
	private List serviceList;

	public DataEntity() {
	}

	public String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by callers show up here; null
	 * until set.
	 */
	public List getServiceList() {
		return serviceList;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setServiceList(List serviceList) {
		this.serviceList = serviceList;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String toString() {
		return "DataEntity [sdkVersion=" + sdkVersion + ", updateUrl="
				+ updateUrl + ", serviceList=" + serviceList + "]";

	}

}
