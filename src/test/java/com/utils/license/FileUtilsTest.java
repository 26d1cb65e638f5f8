/*
 * Checks FileUtils in two ways: unpacking an in-memory zip into a temporary folder while refusing
 * an entry whose path leads out of it, and saving an object as JSON and reading it back.
 */
package com.utils.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Arguments alternate between entry name and entry text. A name ending in / with empty text
	 * makes a directory entry.
	 */
	private static ByteArrayInputStream zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	public void unpacksAZipAndRefusesAnEntryThatClimbsOut() throws IOException {
		String dir = folder.newFolder("pack").getPath() + File.separator;
		assertTrue(FileUtils.unpackZip(dir, zip("fonts/", "", "fonts/a.txt", "alpha", "b.txt", "beta")));
		assertEquals("alpha", new String(Files.readAllBytes(new File(dir, "fonts/a.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("beta", new String(Files.readAllBytes(new File(dir, "b.txt").toPath()), StandardCharsets.UTF_8));

		// From root/pack/, fonts/../../evil.txt resolves to root/evil.txt, outside the target. So
		// unpackZip returns false, and that file must not exist.
		assertFalse(FileUtils.unpackZip(dir, zip("fonts/../../evil.txt", "x")));
		assertFalse(new File(folder.getRoot(), "evil.txt").exists());
	}

	public static class Home {
		String name;
		int port;
	}

	@Test
	public void savesAndLoadsJson() {
		Home home = new Home();
		home.name = "Villa";
		home.port = 8443;
		// cfg does not exist yet, so the round trip also needs saveJSON to create that folder.
		String path = new File(folder.getRoot(), "cfg/home.json").getPath();
		FileUtils.saveJSON(home, path);
		Home read = (Home) FileUtils.fromJSONFile(path, Home.class);
		assertEquals("Villa", read.name);
		assertEquals(8443, read.port);
		// A path with no file behind it reads back as null.
		assertEquals(null, FileUtils.fromJSONFile(path + ".missing", Home.class));
	}
}
