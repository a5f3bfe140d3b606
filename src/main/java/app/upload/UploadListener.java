/*
 * Callback told when an upload entity's task has finished, after success or error.
 */
package app.upload;

/**
 * 上传事件监听器
 * 
 */
public interface UploadListener {
	void onComplete(UploadEntity entity);
}
