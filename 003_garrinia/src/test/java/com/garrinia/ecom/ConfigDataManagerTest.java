/*
 * Config lists and maps are added through the manager, which writes each under its id in the
 * folder, and a second manager over the same folder reads them back. Hand-written files, one plain
 * and one gzip, are read and then written through an XML file store to show that the written form
 * reads again. The last test rewrites a file under a running manager and waits for the cached copy
 * to follow.
 */
package com.garrinia.ecom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrinia.datastore.XMLFileDataStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config lists and maps kept as XML files, read back, and refreshed when a file changes. */
class ConfigDataManagerTest
{
	@TempDir
	Path tmp;

	@Test
	void listsAndMapsAreReadBackFromTheirFiles() throws Exception
	{
		File dir = tmp.toFile();
		ConfigDataManager m = new ConfigDataManager(dir, ".gz", false);
		m.addList(new ArrayList<>(List.of("b", "a")), "letters");
		m.addMap(new TreeMap<>(Map.of("y", "2", "x", "1")), "numbers");
		// Adding a second list or map under an id already in use throws ConfigDataException.
		assertThrows(ConfigDataException.class, () -> m.addList(List.of(), "letters"));
		assertThrows(ConfigDataException.class, () -> m.addMap(Map.of(), "numbers"));
		// A fresh manager over the same folder finds both entries written above.
		ConfigDataManager again = new ConfigDataManager(dir, ".gz", true);
		assertEquals(List.of("b", "a"), again.getList("letters"));
		assertEquals(Map.of("x", "1", "y", "2"), again.getMap("numbers"));
		// Lists handed out cannot be changed by callers, and an unknown id gives null for both a
		// list and a map.
		assertThrows(UnsupportedOperationException.class, () -> again.getList("letters").add("c"));
		assertNull(again.getList("nothing"));
		assertNull(again.getMap("nothing"));
	}

	@Test
	void aReadConfigIsWrittenSoItReadsAgain() throws Exception
	{
		File dir = tmp.toFile();
		// sorted='true' makes the map keep its keys in order, so "m" and "l" come back as l, m.
		// The description and canModify are kept as read.
		Files.writeString(new File(dir, "sizes.xml").toPath(), "<configData type='map' id='sizes' sorted='true'"
			+ " synch='true' canModify='true'><description>shirt sizes</description>"
			+ "<map><entry key='m'>medium</entry><entry key='l'>large</entry></map></configData>");
		// This list file is gzip-compressed and ends in the ".gz" suffix given to the manager, so
		// one manager reads plain and compressed files alike.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "colours.xml.gz"))))
		{
			out.write(("<configData type='list' id='colours' sorted='true'><list><value>red</value>"
				+ "<value>blue</value></list></configData>").getBytes(StandardCharsets.UTF_8));
		}
		ConfigDataManager m = new ConfigDataManager(dir, ".gz", true);
		// Being sorted, red and blue read back as blue, red.
		assertEquals(List.of("blue", "red"), m.getList("colours"));
		ConfigMap sizes = (ConfigMap)m.getObject("sizes");
		assertEquals("shirt sizes", sizes.getDescription());
		assertEquals(List.of("l", "m"), new ArrayList<>(sizes.getMap().keySet()));
		sizes.getMap().put("s", "small");
		// The store picks ConfigList or ConfigMap by the root element's type attribute.
		XMLFileDataStore store = new XMLFileDataStore(new File(dir, "copy"), "/configData/@type",
			Map.of("list", ConfigList.class, "map", ConfigMap.class));
		store.put("sizes", sizes);
		store.put("colours", m.getObject("colours"));
		ConfigMap copy = (ConfigMap)store.get("sizes");
		// The key added after reading keeps its sorted place, l, m, s, through the write and read.
		assertEquals(List.of("l", "m", "s"), new ArrayList<>(copy.getMap().keySet()));
		assertTrue(copy.isCanModify());
		assertEquals(List.of("blue", "red"), ((ConfigList)store.get("colours")).getList());
	}

	@Test
	void aChangedFileRefreshesTheCache() throws Exception
	{
		File dir = tmp.toFile();
		ConfigDataManager m = new ConfigDataManager(dir, null, false);
		m.addList(new ArrayList<>(List.of("one")), "words");
		assertEquals(List.of("one"), m.getList("words"));
		// Waits over a second so the rewritten file's modification time differs from the one the
		// manager saw, since file times may be kept only to the second.
		Thread.sleep(1100);
		Files.writeString(new File(dir, "words.xml").toPath(),
			"<configData type='list' id='words'><list><value>two</value></list></configData>");
		// The manager may notice the change a little later, so the list is polled for up to five
		// seconds before the final check.
		long end = System.currentTimeMillis() + 5000;
		while (!m.getList("words").equals(List.of("two")) && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		assertEquals(List.of("two"), m.getList("words"));
	}
}
