/*
 * Runs one upload against an entity: prepare, then doUpload; an IOException from either goes to
 * onError, and the listener is notified on both paths.
 */
package app.upload;

import java.io.IOException;

/**
 * 上传任务。
 * 
 */
public abstract class UploadTask {

	protected UploadEntity entity;

	public UploadTask(UploadEntity entity) {
		this.entity = entity;
	}

	public final void execute() {
		try {
			entity.prepare();
			doUpload();
			
		} catch (IOException e) {
			onError(e);
		}

		// Any exception other than IOException propagates and skips this notification.
		entity.notifyListener();
	}

	protected abstract void onError(IOException e);

	protected abstract void doUpload() throws IOException;
}
