/*
 * Helpers shared by the update tests: fixed client and install folders, UTF-8 text write and read,
 * and a small zip builder.
 */
package org.garvenex.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 测试用的文件工具：测试进程在客户端目录中启动，上一级是安装目录 */
class TestFiles {

	/**
	 * Making the empty path absolute resolves it against the working directory. Without that,
	 * getParentFile on the relative path would give null.
	 */
	static final File CLIENT = new File("").getAbsoluteFile();

	static final File INSTALL = CLIENT.getParentFile();

	static File write(File file, String text) throws IOException {
		// Missing parent folders are created, so nested paths like sub/b.txt need one call; an
		// existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** 按“条目名, 内容”成对写入zip文件 */
	static File zip(File zipFile, String... entries) throws IOException {
		zipFile.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// Steps by two over name/content pairs, so entries must have an even length; an odd
			// count reads past the end and throws.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zipFile;
	}
}
