/*
 * An immutable, serializable value naming one AOE service version and the component to bind for
 * it; AoeVersionTable stores and rebuilds these by field name.
 */
package com.cmcc.aoe.data;

import java.io.Serializable;

/**
 * A version of the AOE push service: its version id and the service to bind.
 */
public class AoeVersion implements Serializable {
	/**
	 * A fixed serial version, so Java serialization does not compute one from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private final int versionId;
	private final String packageName;
	private final String className;

	public AoeVersion(int versionId, String packageName, String className) {
		this.versionId = versionId;
		this.packageName = packageName;
		this.className = className;
	}

	public int getVersionId() {
		return versionId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}
}
