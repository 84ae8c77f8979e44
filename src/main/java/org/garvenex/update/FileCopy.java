package org.garvenex.update;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileCopy {

	/**
	 * 复制单个文件
	 * @param oldPath 原文件路径
	 * @param newPath 复制后的文件路径
	 */
	public void copyFile(String oldPath, String newPath) throws IOException {
		FileUtils.copyFile(new File(oldPath), new File(newPath));
	}

	/**
	 * 删除文件夹及其中的所有文件和子文件夹
	 * @param folderPath 文件夹路径
	 */
	public static void delFolder(String folderPath) {
		// Failures are swallowed here, so a folder that cannot be removed gives no error to the
		// caller.
		FileUtils.deleteQuietly(new File(folderPath));
	}
}
