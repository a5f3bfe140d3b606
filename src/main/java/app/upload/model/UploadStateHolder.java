/*
 * Process-wide singleton that forwards each getUploadInfo call to its info source, returning null
 * while no source is set.
 */
package app.upload.model;

public class UploadStateHolder {
	private static final UploadStateHolder INSTANCE = new UploadStateHolder();
	private InfoSource source;

	private UploadStateHolder() {

	}

	public static final UploadStateHolder getInstance() {
		return INSTANCE;
	}

	public final UploadInfo getUploadInfo() {
		return source != null ? source.getInfo() : null;
	}
}
