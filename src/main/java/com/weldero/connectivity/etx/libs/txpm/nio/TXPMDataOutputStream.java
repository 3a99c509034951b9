/*
 * Writes TXPM messages: a 12-byte header, then payload fields encoded as length-prefixed UTF-8
 * strings, raw binary blocks, CSV tables and identifiers. writeCsv and writeETXUUID are built on
 * writePString, so every text field uses one encoding.
 */
package com.weldero.connectivity.etx.libs.txpm.nio;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.utils.csv.CsvOutData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TXPMDataOutputStream extends DataOutputStream implements TXPMConstants {
	
	public TXPMDataOutputStream(OutputStream out) {
        super(out);
    }
    
    /**
     * The header holds two fixed marker bytes, the command, a flag byte (0 here), a 4-byte request
     * id and a 4-byte total length. 1+1+1+1+4+4 = 12, so a 100-byte payload is announced as 112.
     */
    public void writeHeader(int requestId, byte command, int payloadSize) throws IOException {
        writeByte(84);
        writeByte(81);
        writeByte(command);
        writeByte(0);
        writeInt(requestId);
        int totalMessageLength = 12 + payloadSize;
        writeInt(totalMessageLength);
    }
    
    public void writeHeader(int requestId, byte command, byte flag, int payloadSize) throws IOException {
        writeByte(84);
        writeByte(81);
        writeByte(command);
        writeByte(flag);
        writeInt(requestId);
        int totalMessageLength = 12 + payloadSize;
        writeInt(totalMessageLength);
    }
    
    public void writePString(String value) throws IOException {
        byte[] data = value.getBytes("UTF-8");
        // The prefix counts the trailing zero byte: "abc" is written as 4, then three bytes, then
        // 0.
        writeInt(1 + data.length);
        write(data);
        write(0);
    }
    
    public void writePBinary(byte[] value) throws IOException {
        writeInt(value.length);
        write(value);
    }
    
    public void writeCsv(CsvOutData data) throws IOException {
    	// The row count comes first, then the header row, then one string per line.
    	writeInt(data.getLinesCount());
    	writePString(data.getCsvHeader());
    	for (String line : data.getCsvLines()) {
    		writePString(line);
    	}
    }
    
    public void writeETXUUID(ETXID value) throws IOException {
        // A null id is sent as the empty string, that is, prefix 1 followed by a single zero byte.
        writePString(value == null ? "" : value.toString());
    }
}
