/*
 * Reads one database table snapshot from the stream in a fixed order: table name, row count,
 * header line, then exactly that many row strings. The name is also matched against the Table enum
 * so callers can switch on it.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXPMDbData {
    private String table;
    private Table tableType;
    private int numRows;
    private String header;
    private List<String> data;

    public TXPMDbData(TXPMDataInputStream dis) throws IOException {
        table = dis.readPString();
        // An unknown name gives a null table type, while the raw name is still kept.
        tableType = Table.parse(table);
        numRows = dis.readInt();
        header = dis.readPString();
        data = new ArrayList<String>();
        // A zero or negative row count leaves the list empty and reads nothing further.
        for (int i = 0; i < numRows; i++) {
            String dataString = dis.readPString();
            data.add(dataString);
        }
    }

    public String getTable() {
        return table;
    }

    public Table getTableType() {
        return tableType;
    }

    public int getNumRows() {
        return numRows;
    }

    public String getHeader() {
        return header;
    }

    public List<String> getData() {
        return data;
    }

    /**
     * List of Database tables available from the Connectivity Server.
     */
    public enum Table {
        xsession,
        xsession_history,
        log_data,
        node_health
        ;

        /**
         * Matches the constant name case-insensitively, so "LOG_DATA" maps to log_data; no match
         * returns null.
         */
        static Table parse(String table) {
            for (Table e : values()) {
                if (e.name().equalsIgnoreCase(table)) {
                    return e;
                }
            }
            return null;
        }
    }
}
