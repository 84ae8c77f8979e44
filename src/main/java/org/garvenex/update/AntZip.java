/*
 * Packs a directory tree into a zip file and unpacks a zip file into a sibling directory, using
 * the Ant zip classes. doZip opens a ZipOutputStream in the working directory and sets zipRoot.
 * handleDir then walks the tree recursively and writes each file as an entry named by its path
 * relative to zipRoot. unZip reads the entries of a ZipFile and writes them under a folder named
 * after the archive. Both directions copy bytes through the instance's buf array and readedBytes
 * field, so one instance should run only one operation at a time.
 */
package org.garvenex.update;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.JProgressBar;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * <p>
 * Title: Ant
 * </p>
 * <p>
 * Description: 提供zip文件的的压缩和解压缩操作。
 * </p>
 * zip文件为 Zip压缩文件格式。 方法 doZip(String zipDirectory)：压缩指定目录。 方法
 * unZip(String unZipfileName, JProgressBar progress)：解压指定的zip文件。
 * <p>
 * 修改方法 public void setBufSize(int buf)：设置读写缓冲区的大小。
 *
 */
public class AntZip {

	private ZipFile zipFile;
	private ZipOutputStream zipOut;
	private ZipEntry zipEntry;
	/**
	 * Static, so the last constructor or setBufSize call on any instance sets it for every
	 * instance, while each instance keeps its own buf array.
	 */
	private static int bufSize; // size of bytes
	private byte[] buf;
	private int readedBytes;
	private String zipRoot; // 被压缩的文件夹路径，zip中的条目路径相对于它

	public AntZip() {
		this(512);
	}

	public AntZip(int bufSize) {
		this.bufSize = bufSize;
		this.buf = new byte[this.bufSize];
	}

	public void doZip(String zipDirectory) {
		File file = new File(zipDirectory);// 压缩文件夹
		String simpleName = file.getName();
		// The zip is written to the working directory under the folder's last name, e.g.
		// /data/docs gives docs.zip.
		String zipName = simpleName + ".zip";

		// 创建文件输出流
		try {
			System.out.println("===:" + zipName);
			// 创建zip文件输出流
			zipOut = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipName)));
			// 执行操作
			zipRoot = file.getPath() + File.separator;
			// zipRoot was given a trailing separator just above, so handleDir's
			// substring(zipRoot.length()) yields relative entry names, e.g. root docs/ and file
			// docs/a/b.txt give a/b.txt.
			handleDir(file, zipOut);
			// 关闭输出流
			zipOut.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * 递归子目录进行zip操作。
	 *
	 * @param dir
	 *            File 实例， 表示的当前的目录或文件.
	 * @param zipOut
	 *            ZipOutputStream 首先要有一个 zipOutput 流
	 * @throws IOException
	 */
	private void handleDir(File dir, ZipOutputStream zipOut) throws IOException {
		FileInputStream fileIn;
		File[] files = dir.listFiles();

		// An empty directory still gets its own entry ending in "/", so it reappears as a
		// directory when the zip is unpacked.
		if (files.length == 0) { // 如果目录为空,则单独在zip中建一个保留目录包含最初的那个目录
			zipOut.putNextEntry(new ZipEntry((dir.toString() + "/").substring(zipRoot.length())));
			zipOut.closeEntry();
		} else {// 如果目录不为空,则分别处理目录和文件.
			for (File fileName : files) {

				if (!fileName.isDirectory()) {

					// Each file is streamed through buf in chunks of up to bufSize bytes until
					// read returns -1, and its entry is closed before the next putNextEntry starts
					// another.
					fileIn = new FileInputStream(fileName);
					// 关键点：如何创建zip文件的路径层次结构
					// 八大名著/水浒传.txt putNextEntry
					// 在 zipfile中创建一个文件，其路径为 水浒传
					zipOut.putNextEntry(new ZipEntry(fileName.toString().substring(zipRoot.length())));

					// 向zip文件写操作
					while ((readedBytes = fileIn.read(buf)) > 0) {
						// 将数据写到zip文件
						zipOut.write(buf, 0, readedBytes);
					}
					fileIn.close();

					zipOut.closeEntry();
				} else
					// 是目录
					handleDir(fileName, zipOut); // 递归处理
			}
		}
	}

	/**
	 * 解压缩zip文件。 将zip文件里面的entry依次解压出来。
	 *
	 * @param unZipfileName
	 *            String类型的zip文件名字。
	 * @param progress
	 *            显示解压进度的进度条，可为null
	 */
	public boolean unZip(String unZipfileName, JProgressBar progress) {

		boolean flag = true;

		File theFile = new File(unZipfileName);

		// getParentFile is null for a bare name such as pkg.zip, and new File(null, name) then
		// resolves relative to the working directory.
		File parentPath = theFile.getParentFile();// 获取压缩文件的上一层路径

		String zipname = theFile.getName();

		// Strips the last extension, e.g. update.zip unpacks to update; a name with no dot, or
		// only a leading dot such as .zip, gets .unzip appended instead.
		if (zipname.lastIndexOf(".") > 0) {
			zipname = zipname.substring(0, zipname.lastIndexOf("."));
		} else {
			zipname += ".unzip";
		}

		File outputDir = new File(parentPath, zipname);

		try {
			zipFile = new ZipFile(unZipfileName);
			InputStream in = null;
			FileOutputStream out = null;
			File file = null;
			File parentDir = null;
			ZipEntry entry = null; // 新建一个zip文件条目对象
			// Canonical root plus a trailing separator, so the prefix test below cannot match a
			// sibling such as update2 when the root is update.
			String outputRoot = outputDir.getCanonicalPath() + File.separator;
			int i=0;
			for (Enumeration e = zipFile.getEntries(); e.hasMoreElements();) {
				entry = (ZipEntry) e.nextElement();
				
				// Entry names are joined with "/", and canonicalising resolves any ".." segments
				// before the prefix check decides whether the entry is kept.
				file = new File(outputDir.getAbsolutePath() + "/" + entry.getName());
				// 跳过会写到解压目录之外的条目
				if (!file.getCanonicalPath().startsWith(outputRoot)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else { // 不是目录时
					// Parents are created on demand, because a zip need not list a directory entry
					// before the files inside it.
					parentDir = file.getParentFile();
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}

					in = zipFile.getInputStream(entry);
					System.out.println("==:"+file.getPath());
					if(progress!=null){
						progress.setString("解压缩文件："+file.getName());
					}
					out = new FileOutputStream(file);
					while ((readedBytes = in.read(buf)) > 0) {
						out.write(buf, 0, readedBytes);
					}
					out.close();
					in.close();
					
					System.out.println((i++));
				}
			}
			zipFile.close();
		} catch (IOException ioe) {
			// Any IOException stops extraction at that entry and makes the method return false;
			// files already written stay on disk.
			ioe.printStackTrace();
			flag = false;
		}

		return flag;
	}

	/**
	 * 缓冲区大小
	 *
	 * @param buf
	 *            int
	 */
	public void setBufSize(int buf) {
		// Replaces buf and the shared static size, so it should not be called while a zip or unzip
		// is running.
		bufSize = buf;
		this.buf = new byte[bufSize];
	}

	public static void main(String[] args) throws Exception {
		AntZip antzip = new AntZip();
		antzip.unZip("G:\\laborupdatepackage.zip", null);
	}
}
