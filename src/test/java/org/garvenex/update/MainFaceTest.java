/*
 * Drives MainFace, the update window, against real files in the client and install folders and a
 * local PostgreSQL database. prepare writes the installed version file and a package zip. The
 * zip's version-update.xml lists paths to remove, files and folders to copy, and SQL to run inline
 * or from update.sql. The tests check the window title, a full update started from the button, and
 * each early refusal, read back from the progress bar text.
 */
package org.garvenex.update;

import static org.garvenex.update.TestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class MainFaceTest {

	/**
	 * Folder the package is extracted to. The tests expect it to be gone after a successful update
	 * and after the already-up-to-date refusal.
	 */
	static final File UNZIPPED = new File(CLIENT, "updateDownload/laborupdatepackage");

	/** 写入版本文件（version 为 null 时不写版本）和更新包 */
	static void prepare(String nowversion, String version, String copy) throws Exception {
		// Clearing updateDownload first leaves no zip or extracted folder from an earlier call
		// beside the new package.
		FileUtils.deleteQuietly(new File(CLIENT, "updateDownload"));
		write(new File(CLIENT, "nowversion.properties"), nowversion == null ? "" : "version=" + nowversion + "\n");
		// The copy list and version are spliced into the XML unescaped. This lets callers pass an
		// empty list or a missing folder, or break the XML with a stray quote.
		zip(new File(CLIENT, "updateDownload/laborupdatepackage.zip"),
				"version-update.xml", "<update version=\"" + version + "\"><files>"
						+ "<remove><file path=\"stale.txt\"/><dir path=\"old\"/></remove>"
						+ "<copy>" + copy + "</copy></files>"
						+ "<sqls><sql>insert into mainface_t values ('inline')</sql><file path=\"update.sql\"/></sqls></update>",
				"web/index.html", "<html/>", "web/sub/s.txt", "s", "lib/a.txt", "a",
				"update.sql", "insert into mainface_t values ('file');\n");
	}

	@Test
	void opensWindowWithVersionInTitle() throws Exception {
		write(new File(CLIENT, "nowversion.properties"), "version=1.2.3\n");
		MainFace face = new MainFace();
		// The title ends with a colon and the version read from nowversion.properties; an empty
		// file leaves nothing after the colon.
		assertTrue(face.getTitle().endsWith(":1.2.3"));
		assertEquals("请先关闭系统，单击开始更新按钮，准备更新......", face.progress.getString());
		assertEquals(410, face.getWidth());
		assertEquals(210, face.getHeight());

		write(new File(CLIENT, "nowversion.properties"), "");
		assertTrue(new MainFace().getTitle().endsWith(":"));
	}

	@Test
	void startButtonAppliesPackage() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1/ofbiz1", "DB_USERNAME", "DB_PASSWORD");
				Statement st = conn.createStatement()) {
			st.execute("drop table if exists mainface_t");
			st.execute("create table mainface_t (src varchar(10))");
			write(new File(INSTALL, "stale.txt"), "stale");
			write(new File(INSTALL, "old/x/f.txt"), "f");
			FileUtils.deleteQuietly(new File(INSTALL, "web"));
			new File(INSTALL, "lib/a.txt").delete();
			// The package must count 1.10.0 as newer than 1.9.0, which a plain string comparison
			// would not.
			prepare("1.9.0", "1.10.0", "<dir path=\"web\"/><file path=\"lib/a.txt\"/>");

			MainFace face = new MainFace();
			// The click runs on the event thread and the update finishes later. So the loop polls
			// the version file up to 300 times at 100 ms, about 30 seconds, until the new version
			// appears.
			SwingUtilities.invokeAndWait(() -> face.submitbtn.doClick());
			File nowversion = new File(CLIENT, "nowversion.properties");
			for (int i = 0; i < 300 && !read(nowversion).contains("version=1.10.0"); i++) {
				Thread.sleep(100);
			}

			assertTrue(read(nowversion).contains("version=1.10.0"));
			assertEquals("系统更新完成,请重启系统...", face.progress.getString());
			assertFalse(new File(INSTALL, "stale.txt").exists());
			assertFalse(new File(INSTALL, "old").exists());
			assertEquals("s", read(new File(INSTALL, "web/sub/s.txt")));
			assertEquals("a", read(new File(INSTALL, "lib/a.txt")));
			assertFalse(UNZIPPED.exists());
			// string_agg sorts the src values, so "file,inline" shows that both the inline
			// statement and the one in update.sql ran.
			ResultSet rs = st.executeQuery("select string_agg(src, ',' order by src) from mainface_t");
			rs.next();
			assertEquals("file,inline", rs.getString(1));
		}
	}

	@Test
	void refusals() throws Exception {
		MainFace face = new MainFace();

		FileUtils.deleteQuietly(new File(CLIENT, "updateDownload"));
		// Each refusal calls operateFile directly and reads the message it leaves on the progress
		// bar. Here there is no updateDownload folder at all.
		assertFalse(face.operateFile(face.progress));
		assertEquals("没有要更新的更新包，无法更新", face.progress.getString());

		prepare("1.0.0", "1.0.1", "");
		new File(CLIENT, "nowversion.properties").delete();
		assertFalse(face.operateFile(face.progress));
		assertEquals("系统版本信息文件未找到，无法更新系统", face.progress.getString());

		prepare(null, "1.0.1", "");
		assertFalse(face.operateFile(face.progress));
		assertEquals("在系统版本信息文件中未找到版本信息，无法更新系统", face.progress.getString());

		// A package version of 1.0 is not taken as newer than 1.0.0, so the update is refused
		// before the zip is extracted.
		prepare("1.0.0", "1.0", "");
		assertFalse(face.operateFile(face.progress));
		assertEquals("当前系统已是最新包，无需更新！", face.progress.getString());
		assertFalse(UNZIPPED.exists());

		// The copy fails on the missing folder nothere, yet lib/a.txt, deleted just before, must
		// still be written.
		prepare("1.0.0", "1.0.1", "<dir path=\"nothere\"/><file path=\"lib/a.txt\"/>");
		new File(INSTALL, "lib/a.txt").delete();
		assertFalse(face.operateFile(face.progress));
		assertEquals("更新文件时出错，更新失败", face.progress.getString());
		assertEquals("a", read(new File(INSTALL, "lib/a.txt")));

		prepare("1.0.0", "1.0.1\"", "");
		assertFalse(face.operateFile(face.progress));
		assertEquals("解析更新包配置文件时出错,更新失败", face.progress.getString());
	}
}
