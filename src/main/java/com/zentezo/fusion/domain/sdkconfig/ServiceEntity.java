/*
 * Mutable bean describing one service: its id, name, SDK version, init and recycle settings and a
 * raw list of APIs, with a toString covering every field.
 */
package com.zentezo.fusion.domain.sdkconfig;

import java.util.List;

public class ServiceEntity {
	private String serviceID;
	private String serviceName;
	private String serviceSdkVer;
	/**
	 * Boolean wrappers: an unset flag reads as null, distinct from false, and throws if unboxed.
	 */
	private Boolean initFlag;
	/**
	 * Held as a plain string; nothing here resolves or calls it.
	 */
	private String initFunc;
	private Boolean recycleFlag;
	private String recycleFunc;
	private List apiList;

	public ServiceEntity() {
	}

	/**
	 * Returns the stored list, not a copy; null until setApiList runs.
	 */
	public List getApiList() {
		return apiList;
	}

	public Boolean getInitFlag() {
		return initFlag;
	}

	public String getInitFunc() {
		return initFunc;
	}

	public Boolean getRecycleFlag() {
		return recycleFlag;
	}

	public String getRecycleFunc() {
		return recycleFunc;
	}

	public String getServiceID() {
		return serviceID;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServiceSdkVer() {
		return serviceSdkVer;
	}

	public void setApiList(List apiList) {
		this.apiList = apiList;
	}

	public void setInitFlag(Boolean initFlag) {
		this.initFlag = initFlag;
	}

	public void setInitFunc(String initFunc) {
		this.initFunc = initFunc;
	}

	public void setRecycleFlag(Boolean recycleFlag) {
		this.recycleFlag = recycleFlag;
	}

	public void setRecycleFunc(String recycleFunc) {
		this.recycleFunc = recycleFunc;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServiceSdkVer(String serviceSdkVer) {
		this.serviceSdkVer = serviceSdkVer;
	}

	/**
	 * The list prints through List.toString, so each element appears via its own toString, for
	 * example "[a, b]".
	 */
	public String toString() {
		return "ServiceEntity [serviceID=" + serviceID + ", serviceName="
				+ serviceName + ", serviceSdkVer=" + serviceSdkVer
				+ ", initFlag=" + initFlag + ", initFunc=" + initFunc
				+ ", recycleFlag=" + recycleFlag + ", recycleFunc="
				+ recycleFunc + ", apiList=" + apiList + "]";
	}

}
