/*
 * Checks CSVFileReader against a small temporary file. With a '|' separator and the decode flag
 * on, fields are percent-decoded, begin and next walk the records, and begin rewinds to the first
 * record. The one-argument constructor splits on commas and keeps fields as written.
 */
package org.lanvolor.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

public class CSVFileReaderTest {

	@TempDir
	File folder;

	private File file(String text) throws Exception {
		File file = new File(folder, "records.txt");
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void readsRecordByRecordWithDecodedFields() throws Exception {
		// %7C lets a field hold the separator itself; the bare 100% has no hex digits after it and
		// is expected to stay as written.
		CSVFileReader reader = new CSVFileReader(file("Pens|2%7C3||a%20b\nInk|5\na|100%|b\n"), '|', true);
		assertTrue(reader.begin());
		assertArrayEquals(new Object[] {"Pens", "2|3", "", "a b"}, reader.getFields());
		assertTrue(reader.next());
		assertEquals(2, reader.fieldCount());
		assertEquals("Ink", reader.getField(0));
		// An index past the record's two fields gives null, not an exception.
		assertNull(reader.getField(2));
		assertTrue(reader.next());
		assertArrayEquals(new Object[] {"a", "100%", "b"}, reader.getFields());
		assertFalse(reader.next());
		assertTrue(reader.begin());
		assertEquals("Pens", reader.getField(0));
	}

	@Test
	public void keepsFieldsAsWrittenByDefault() throws Exception {
		CSVFileReader reader = new CSVFileReader(file("a%20b,c,\n"));
		assertTrue(reader.begin());
		assertArrayEquals(new Object[] {"a%20b", "c", ""}, reader.getFields());
	}
}
