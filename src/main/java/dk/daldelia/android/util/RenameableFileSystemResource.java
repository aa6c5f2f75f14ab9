/*
 * A Spring file system resource that reports a caller-chosen filename instead of the file's own
 * name. A null filename falls back to the file's own name.
 */
package dk.daldelia.android.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.springframework.core.io.FileSystemResource;

public class RenameableFileSystemResource extends FileSystemResource {
	private String filename;

	public RenameableFileSystemResource(File file, String filename) {
		super(file);
		this.filename = filename;
	}

	public RenameableFileSystemResource(String path, String filename) {
		super(path);
		this.filename = filename;
	}

	@Override
	public String getFilename() {
		if (filename == null) {
			return super.getFilename();
		}

		else {
			try {
				// Form-encodes the name as UTF-8, so "my file.pdf" becomes "my+file.pdf". If the
				// encoding fails, the raw name is returned.
				return URLEncoder.encode(filename, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return filename;
			}
		}
	}
}
