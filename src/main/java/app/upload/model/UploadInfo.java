package app.upload.model;

/**
 * Plain mutable pair of a file path and its size.
 */
public class UploadInfo {
	public String path;
	public int size;
}
