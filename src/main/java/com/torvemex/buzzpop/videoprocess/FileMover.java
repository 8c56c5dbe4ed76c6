package com.torvemex.buzzpop.videoprocess;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into a file.
 */
public class FileMover {

	private final InputStream m_inputStream;
	private final String m_strDstPath;

	public FileMover(InputStream p_inputStream, String p_strDstPath) {
		m_inputStream = p_inputStream;
		m_strDstPath = p_strDstPath;
	}

	/** Writes the whole stream to the destination file, replacing it, and closes both. */
	public void moveIt() throws IOException {
		OutputStream w_out = null;
		try {
			// FileOutputStream truncates an existing file at this path.
			w_out = new FileOutputStream(m_strDstPath);
			byte[] w_buf = new byte[8192];
			int w_nRead;
			// read returns -1 only at the end of the stream. A zero-length read writes nothing.
			while ((w_nRead = m_inputStream.read(w_buf)) != -1)
				w_out.write(w_buf, 0, w_nRead);
		} finally {
			// The input is closed even when the output file could not be opened.
			m_inputStream.close();
			if (w_out != null)
				w_out.close();
		}
	}
}
