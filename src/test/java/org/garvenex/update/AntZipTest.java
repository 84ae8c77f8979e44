/*
 * Tests that AntZip turns a folder into a zip and back with doZip and unZip. It also checks that
 * unZip skips entries whose names climb above the target folder, and that it returns false for a
 * file that is not a zip.
 */
package org.garvenex.update;

import static org.garvenex.update.TestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntZipTest {

	@Test
	void doZipThenUnZipRestoresTheFolder() throws Exception {
		File folder = new File(CLIENT, "zipped");
		FileUtils.deleteQuietly(folder);
		write(new File(folder, "a.txt"), "a");
		write(new File(folder, "sub/b.txt"), "b");

		// doZip 把相对路径的文件夹压缩到当前目录的 zipped.zip
		new AntZip().doZip("zipped");
		// The folder is deleted so the reads below can only pass if unZip rebuilt it; with a null
		// second argument the zip is extracted beside itself into a folder named after it.
		FileUtils.deleteDirectory(folder);

		assertTrue(new AntZip().unZip(new File(CLIENT, "zipped.zip").getPath(), null));
		assertEquals("a", read(new File(folder, "a.txt")));
		assertEquals("b", read(new File(folder, "sub/b.txt")));
	}

	@Test
	void unZipSkipsEntriesOutsideAndFailsOnBrokenZip(@TempDir File dir) throws Exception {
		// Arguments go in name-then-content pairs. Extracting ../x would create dir/x, so its
		// absence shows the entry was skipped while in.txt still landed in dir/p.
		File zip = zip(new File(dir, "p.zip"), "../x", "evil", "in.txt", "ok");
		assertTrue(new AntZip().unZip(zip.getPath(), null));
		assertFalse(new File(dir, "x").exists());
		assertEquals("ok", read(new File(dir, "p/in.txt")));

		write(zip, "not a zip");
		assertFalse(new AntZip().unZip(zip.getPath(), null));
	}
}
