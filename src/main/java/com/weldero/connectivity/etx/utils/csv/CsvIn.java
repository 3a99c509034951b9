/*
 * Parses one CSV line field by field from a StringReader, and typed helpers convert each field.
 * readField is a three-state machine: outside quotes, inside quotes, and just after a quote. It
 * returns at each unquoted comma and sets eol when input runs out, after which read throws. An
 * unquoted empty field reads as null and a quoted empty one as "". charNum, the last char and
 * lastToken keep their values after a failure, so the error can be located.
 */
package com.weldero.connectivity.etx.utils.csv;

import com.weldero.connectivity.etx.core.model.ETXID;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CsvIn extends CsvCodec {
	
	/**
	 * SecondQuote means a quote was just seen inside a quoted field; the next character decides
	 * between a doubled quote, the end of the field, or an error.
	 */
	private enum State {
		Plain, Quote, SecondQuote
	}

	private StringReader reader;
	/**
	 * Set once the reader is exhausted; the field returned by that same call is the last one.
	 */
	private boolean eol = false;
	private String csv;
	private int charNum;
	private char c;
	private String lastToken;
	
	
	public CsvIn(String csv) {
		this.csv = csv;
		reader = new StringReader(csv);
	}

	
	public List<String> readAll(){
		List<String> out = new ArrayList<String>();
		// Stops after the final field, so an empty input string still yields one element, null.
		while(!eol) {
			out.add(read());
		}
		
		return out;
	}
	
	public String read() {
		if(eol) {
			throw new RuntimeException("End of line");
		}
		
		try{
			return readField();
		} catch(Exception e) {
			// Runtime exceptions pass through unchanged, while checked ones such as an IOException
			// from the reader are wrapped.
			if(e instanceof RuntimeException)
				throw (RuntimeException)e;
			
			throw new RuntimeException(e);
		}
		
	}
	
	public String readNoNull() {
		String str = read();
		return str == null ? "" : str;
	}
	
	public boolean isEol(){
		return eol;
	}
	
	public int getCharNum() {
		return charNum;
	}
	
	public char getLastChar() {
		return c;
	}
	
	public String getLastToken() {
		return lastToken;
	}
	
	private String readField() throws Exception{
		StringBuilder buffer = new StringBuilder();
		State state = State.Plain;

		int ch;
		
		boolean wasQuoted = false;
		
		while((ch = reader.read()) >= 0) {
			charNum++;
			c = (char)ch;
			
			if(state == State.SecondQuote) {
				// A doubled quote stands for a literal quote, e.g. "a""b" gives a"b.
				if(c == '"'){
					buffer.append('"');
					state = State.Quote;
				} else if(c == ',') {
					return lastToken = buffer.toString();
				} else {
					buffer.append(c);
					lastToken = buffer.toString();
					throw new RuntimeException("Cannot parse string " + csv + " wrong token " + lastToken);
				}
				continue;
			}
			
			if(state == State.Quote) {
				if(c == '"') {
					state = State.SecondQuote;
				} else {
					buffer.append(c);
				}
				continue;
			}
			
			switch(c) {
				case ',':
					// Unlike the end-of-input and closing-quote returns, this return leaves
					// lastToken unchanged.
					return !wasQuoted && buffer.length() <= 0 ? null : buffer.toString();
				case '"':
					state = State.Quote;
					wasQuoted = true;
					break;
				default: 
					buffer.append(c);
			}
		}
		
		eol = true;
		// Input ending here follows the same null/"" rule, e.g. "a," reads as "a" and then null.
		return lastToken = !wasQuoted && buffer.length() <= 0 ? null : buffer.toString();
	}
	

	public int readInt() {
		String val = read();
		// A null field gives 0; a quoted empty field or non-numeric text throws
		// NumberFormatException.
		return val == null ? 0 : Integer.parseInt(val);
	}


	public long readLong() {
		String val = read();
		return val == null ? 0 : Long.parseLong(val);
	}


	/**
	 * Only "1" is true; null, "0" and "true" all give false.
	 */
	public boolean readBoolean() {
		return "1".equals(read());
	}

	public Integer readIntObj() {
		String val = read();
		return val == null ? null : Integer.parseInt(val);
	}

	public Long readLongObj() {
		String val = read();
		return val == null ? null : Long.parseLong(val);
	}

	public Boolean readBooleanObj() {
		String val = read();
		return val == null ? null : "1".equals(val);
	}

	public Date readDate() {
		String val = read();
		Date out = null;
		try {
			// A null or empty value gives a null date; parse errors are rethrown with the
			// offending text.
			out = (val == null || val.isEmpty()) ? null : parseDate(val);
		} catch (Exception e) {
			throw new RuntimeException("Cannot parse date " + val + " " + e.getMessage());
		}

		return out;
	}

	public ETXID readETXUUID() {
		String val = read();
		return ETXID.fromString(val);
	}




}
