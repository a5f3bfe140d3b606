/*
 * Abstract supplier of an UploadInfo, queried by UploadStateHolder on each request.
 */
package app.upload.model;

public abstract class InfoSource {
	public abstract UploadInfo getInfo();
}
