/*
 * Tests updateStartup's entry point, which applies the downloaded package in the client folder to
 * the install folder. It also checks that removeOp will not delete anything outside the folder it
 * is given.
 */
package org.garvenex.update;

import static org.garvenex.update.TestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateStartupTest {

	@Test
	void mainAppliesUnzippedPackage() throws Exception {
		write(new File(INSTALL, "cli-stale.txt"), "stale");
		new File(INSTALL, "cli/index.html").delete();
		write(new File(CLIENT, "nowversion.properties"), "version=1.0.0\n");
		zip(new File(CLIENT, "updateDownload/laborupdatepackage.zip"),
				"version-update.xml", "<update version=\"1.0.1\"><files>"
						+ "<remove><file path=\"cli-stale.txt\"/></remove>"
						+ "<copy><file path=\"cli/index.html\"/></copy></files></update>",
				"cli/index.html", "<html/>");

		// main extracts the package and follows version-update.xml: it removes cli-stale.txt and
		// copies cli/index.html into the install folder.
		updateStartup.main(new String[0]);

		assertFalse(new File(INSTALL, "cli-stale.txt").exists());
		assertEquals("<html/>", read(new File(INSTALL, "cli/index.html")));

		// 解压失败时不再按上次解压留下的目录更新
		write(new File(INSTALL, "cli-stale.txt"), "stale");
		// Replacing the zip with plain text makes extraction fail. The recreated cli-stale.txt
		// must then survive, even though the first run's remove entry named it.
		write(new File(CLIENT, "updateDownload/laborupdatepackage.zip"), "not a zip");
		updateStartup.main(new String[0]);
		assertTrue(new File(INSTALL, "cli-stale.txt").exists());
	}

	@Test
	void removeOpStaysInsideSyspath(@TempDir File dir) throws Exception {
		File syspath = new File(dir, "install");
		write(new File(dir, "outside.txt"), "o");
		write(new File(syspath, "keep.txt"), "k");
		// Each path escapes syspath or names syspath itself. ../outside.txt points into the
		// parent, "/" resolves to syspath, and ".." to its parent; both files must still exist
		// afterwards.
		updateStartup.removeOp(DocumentHelper.parseText("<remove><file path=\"../outside.txt\"/>"
				+ "<dir path=\"/\"/><dir path=\"..\"/></remove>").getRootElement(), syspath);
		assertTrue(new File(dir, "outside.txt").exists());
		assertTrue(new File(syspath, "keep.txt").exists());
	}
}
