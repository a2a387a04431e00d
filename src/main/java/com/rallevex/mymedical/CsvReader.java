/*
 * readNext returns one record per call and keeps reading raw lines while a quoted cell is open; it
 * returns null once input ends.
 */
package com.rallevex.mymedical;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV records line by line.
 * 
 * This code supports cells containing the separator character and newlines. It expects cells that contain these
 * characters to be surrounded by quotes. It expects all quotes inside the cell to be double-quotes.
 */
public final class CsvReader {
	BufferedReader reader;
	private char  separator;
	private char  quoteChar;
	/**
	 * Always zero here, so readRawLine skips no header lines.
	 */
	private int   linesToSkip;
	private boolean hasMoreLines = true;
	private boolean headerSkipped;

	public CsvReader(Reader reader, char separatorCharacter) {
		this.reader = new BufferedReader(reader);
		this.separator = separatorCharacter;
		quoteChar = '"';
		linesToSkip = 0;
	}

	public final String[] readNext() throws IOException {
		String nextLine = readRawLine();

		if (!hasMoreLines || nextLine == null) {
			return null;
		}

		List tokensOnThisLine = new ArrayList();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		do {
			if (inQuotes) {
				// A quote left open at the end of a line means the cell continues, so the line
				// break is kept in the cell and the next line is scanned. If input ends inside the
				// quote, the cells read so far are returned.
				sb.append("\n");
				nextLine = readRawLine();
				if (nextLine == null) {
					break;
				}
			}
			for (int i = 0; i < nextLine.length(); i++) {
				char c = nextLine.charAt(i);
				if (c == quoteChar) {
					// Inside quotes, a doubled quote is one literal quote: a""b read inside quotes
					// gives a"b.
					if(inQuotes && nextLine.length() > (i+1) && nextLine.charAt(i+1) == quoteChar) {
						sb.append(nextLine.charAt(i+1));
						i++;
					} else {
						inQuotes = !inQuotes;
						// A quote that toggles the state is kept as text only when it sits past
						// index 2 and has a non-separator character on both sides.
						if (i>2 && nextLine.charAt(i-1) != this.separator && nextLine.length() > (i+1) && nextLine.charAt(i+1) != this.separator) {
							sb.append(c);
						}
					}
				} else if (c == separator && !inQuotes) {
					tokensOnThisLine.add(sb.toString());
					sb = new StringBuffer();
				} else {
					sb.append(c);
				}
			}
		} while (inQuotes);
		// The last cell has no separator after it, so it is added after the loop; an empty line
		// yields one empty cell.
		tokensOnThisLine.add(sb.toString());
		return (String[]) tokensOnThisLine.toArray(new String[0]);
	}

	private String readRawLine() throws IOException {
		if (!headerSkipped) {
			for(int i = 0; i < linesToSkip; i++) {
				reader.readLine();
			}
			headerSkipped = true;
		}
		String result = reader.readLine();
		if (result == null) {
			hasMoreLines = false;
		}
		return !hasMoreLines ? null : result;
	}
}
