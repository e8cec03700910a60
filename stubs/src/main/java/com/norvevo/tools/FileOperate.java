/* Stand-in for the framework's file helper: make folders, write text files (UTF-8). */
package com.norvevo.tools;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileOperate {
	private static final FileOperate INSTANCE = new FileOperate();

	public static FileOperate getInstance() {
		return INSTANCE;
	}

	public void newCreateFolder(String path) {
		new File(path).mkdirs();
	}

	/** Creates or overwrites the file with content. */
	public void newCreateFile(String path, String content) {
		try {
			Files.write(new File(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
