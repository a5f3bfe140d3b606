/*
 * Reads an input stream fully into a byte array, either raw or after gzip decompression, copying
 * in 1024-byte chunks.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StreamUtils {

	/**
	 * Leaves the input stream open for the caller; read errors propagate as IOException.
	 */
	public static byte[] readAll(InputStream inputstream) throws IOException {
		byte[] result = null;

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {

			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputstream.read(buffer, 0, buffer.length)) != -1) {
				stream.write(buffer, 0, len);
			}
			stream.close();
			result = stream.toByteArray();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	static public byte[] readGzip(InputStream in) throws IOException {
		ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();

		// The constructor reads the gzip header, so a bad header throws IOException to the caller
		// before the try.
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[1024];
		// From here on the input is closed in finally; an error while inflating is printed and
		// null is returned.
		try {
			byte[] result = null;
			for (int n; (n = gunzip.read(buffer)) != -1;) {
				outbuffer.write(buffer, 0, n);
			}

			outbuffer.close();
			result = outbuffer.toByteArray();
			return result;
		} catch (Exception e) {

			e.printStackTrace();
			return null;
		} finally {
			if (in != null)
				in.close();
		}
	}
}
