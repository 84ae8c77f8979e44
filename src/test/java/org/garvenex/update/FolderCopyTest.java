/*
 * Checks both recursive folder copies, updateStartup.copyFolder and DirectoryCopy.copyDirectory,
 * against the same three-level source tree, using a fresh temporary directory for each test.
 */
package org.garvenex.update;

import static org.garvenex.update.TestFiles.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FolderCopyTest {

	/**
	 * Puts one file at each depth (top.txt, a/mid.txt, a/b/deep.txt), so a copy that stops
	 * recursing after the first level fails on the deeper reads.
	 */
	static File tree(File dir) throws Exception {
		File src = new File(dir, "src");
		write(new File(src, "top.txt"), "top");
		write(new File(src, "a/mid.txt"), "mid");
		write(new File(src, "a/b/deep.txt"), "deep");
		return src;
	}

	@Test
	void copyFolderCopiesEveryLevel(@TempDir File dir) throws Exception {
		File src = tree(dir);
		assertTrue(updateStartup.copyFolder(src.getPath(), "", new File(dir, "dst").getPath()));
		assertEquals("top", read(new File(dir, "dst/top.txt")));
		assertEquals("mid", read(new File(dir, "dst/a/mid.txt")));
		assertEquals("deep", read(new File(dir, "dst/a/b/deep.txt")));
	}

	@Test
	void copyDirectoryWholeAndSubPath(@TempDir File dir) throws Exception {
		File src = tree(dir);
		assertTrue(DirectoryCopy.copyDirectory(src.getPath(), "", new File(dir, "all").getPath()));
		assertEquals("top", read(new File(dir, "all/top.txt")));
		assertEquals("deep", read(new File(dir, "all/a/b/deep.txt")));

		// With sub-path "a" only that branch is copied, and it keeps its a/ prefix under the
		// target. So sub/a/mid.txt must exist while sub/top.txt must not.
		assertTrue(DirectoryCopy.copyDirectory(src.getPath(), "a", new File(dir, "sub").getPath()));
		assertEquals("mid", read(new File(dir, "sub/a/mid.txt")));
		assertEquals("deep", read(new File(dir, "sub/a/b/deep.txt")));
		assertFalse(new File(dir, "sub/top.txt").exists());
	}
}
