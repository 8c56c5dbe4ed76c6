package com.garneno.buzzpop.common;

import com.torvemex.buzzpop.videoprocess.FileMover;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Extracts a zip archive into a folder, keeping the paths of its entries.
 */
public class ZipArchive {

	private final ZipFile m_zipFile;

	public ZipArchive(ZipFile p_zipFile) {
		m_zipFile = p_zipFile;
	}

	/**
	 * Writes every entry under p_strDstFolder, making the folders on the way, then closes the
	 * archive. An entry whose path leads outside the folder is refused with a ZipException.
	 */
	public void unzip(String p_strDstFolder) throws IOException {
		File w_fDst = new File(p_strDstFolder);
		// The trailing separator makes a sibling folder such as "dst2" fail the prefix check
		// against "dst".
		String w_strDstPath = w_fDst.getCanonicalPath() + File.separator;
		try {
			Enumeration<? extends ZipEntry> w_entries = m_zipFile.entries();
			while (w_entries.hasMoreElements()) {
				ZipEntry w_entry = w_entries.nextElement();
				File w_file = new File(w_fDst, w_entry.getName());
				// Canonical paths resolve ".." and symbolic links, so an entry such as "../x" is
				// refused before anything is written.
				if (!w_file.getCanonicalPath().startsWith(w_strDstPath))
					throw new ZipException("entry outside the folder: " + w_entry.getName());
				if (w_entry.isDirectory()) {
					w_file.mkdirs();
				} else {
					// Parent folders are made even when the archive has no directory entries for
					// them.
					w_file.getParentFile().mkdirs();
					new FileMover(m_zipFile.getInputStream(w_entry), w_file.getPath()).moveIt();
				}
			}
		} finally {
			// Closed even when an entry is refused or a write fails, so the archive cannot be used
			// after unzip; entries written before a refusal stay on disk.
			m_zipFile.close();
		}
	}
}
