/*
 * Checks that CsvReader.readNext turns text into arrays of cells. Quoted cells may hold the
 * separator, doubled quotes and newlines. A blank line gives one empty cell, and the caller picks
 * the separator. Once input ends, every further call gives null.
 */
package com.rallevex.mymedical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class CsvReaderTest {
	@Test
	public void readsQuotedCellsAcrossSeparatorsAndLines() throws Exception {
		CsvReader reader = new CsvReader(new StringReader(
			"Lipids,\"Blood, fasting\"\n\"say \"\"hi\"\"\",\"two\nlines\"\n\na\tb"), ',');
		assertArrayEquals(new String[] {"Lipids", "Blood, fasting"}, reader.readNext());
		assertArrayEquals(new String[] {"say \"hi\"", "two\nlines"}, reader.readNext());
		assertArrayEquals(new String[] {""}, reader.readNext());
		// With a comma separator, a tab is plain cell text.
		assertArrayEquals(new String[] {"a\tb"}, reader.readNext());
		assertNull(reader.readNext());
		assertNull(reader.readNext());
	}

	@Test
	public void splitsOnTabsForTsv() throws Exception {
		CsvReader reader = new CsvReader(new StringReader("date\tLDL\n2012-01-02\t130"), '\t');
		assertArrayEquals(new String[] {"date", "LDL"}, reader.readNext());
		assertArrayEquals(new String[] {"2012-01-02", "130"}, reader.readNext());
	}
}
