/*
 * Describes one file upload (name, url, size, parameters, response headers and a state that starts
 * at WAIT); subclasses supply the type and the initialize, prepare and reset steps, and
 * notifyListener reports completion to the listener given at construction.
 */
package app.upload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class UploadEntity {
	private UploadListener listener;
	/**
	 * 接收方的数据
	 */
	public String receiverData;

	public int size;

	/**
	 * 文件类型
	 */
	public abstract String getType();

	/**
	 * 文件名
	 */
	public String name;

	/**
	 * 待上传文件的url
	 */
	public String url;

	/**
	 * 应答头信息
	 */
	public Map<String, List<String>> headers;

	/**
	 * 上传状态，初始为WAIT
	 */
	public String state = "WAIT";

	/**
	 * 上传文件的参数
	 */
	public Map<String, String> params;

	public UploadEntity(UploadListener listener) {
		this.listener = listener;
		System.out.println("peter startUPload File Aentity construtor");
		// initialize runs before params and headers are created, so it sees both as null; state is
		// already "WAIT" because field initializers run first.
		initialize();
		params = new HashMap<String, String>();
		headers = new HashMap<String, List<String>>();
	}

	protected abstract void initialize();

	protected abstract void prepare();

	public abstract void reset();

	public final void notifyListener() {
		if (listener != null)
			listener.onComplete(this);
	}
}
