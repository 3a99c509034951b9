/*
 * Collects CSV lines as strings and keeps an optional header line separately. A single CsvOut
 * holds the line in progress, and addField appends to it. addLine moves that line into the list
 * when it has any field and starts a new line, optionally prefilled. getCsvLines flushes the
 * pending line first, so it returns complete data after the last field.
 */
package com.weldero.connectivity.etx.utils.csv;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CsvOutData {
	private String header;
	private CsvOut line = new CsvOut();
	private List<String> lines = new ArrayList<String>();
	
	public CsvOutData() {
	
	}
	
	public CsvOutData(String ... headers) {
		setHeader(headers);
	}
	
	public void setHeader(String ... headers) {
		// The header is serialized by its own CsvOut; the following addLine flushes any line
		// already in progress.
		header = new CsvOut().writeFields(headers).toString();
		addLine();
	}
	
	public CsvOutData addLine(String ... data) {
		// A line with no fields written is dropped, but a line of only null fields is kept, e.g.
		// two nulls give ",".
		if(!line.isEmpty()) {
			lines.add(line.toString());
		}
		
		line.reset();

		if(data.length != 0) {
			line.writeFields(data);
		}
		
		return this;
	}
	
	public CsvOutData addField(String data) {
		line.writeField(data);
		return this;
	}
	
	public CsvOutData addField(int data) {
		line.writeField(data);
		return this;
	}
	
	public CsvOutData addField(long data) {
		line.writeField(data);
		return this;
	}
	
	public CsvOutData addField(boolean data) {
		line.writeField(data);
		return this;
	}
	
	public CsvOutData addField(Date data) {
		line.writeField(data);
		return this;
	}

	/**
	 * Counts only flushed lines; the line in progress is not counted until addLine or getCsvLines
	 * moves it.
	 */
	public int getLinesCount() {
		return lines.size();
	}
	
	public String getCsvHeader() {
		return header;
	}
	
	public List<String> getCsvLines() {
		// Repeated calls add nothing new, because the line is reset after each flush.
		addLine(); // Adds if not empty
		return lines;
	}



	@Override
	public String toString() {
		return "CsvOutData{" +
				lines +
				"}";
	}
}
