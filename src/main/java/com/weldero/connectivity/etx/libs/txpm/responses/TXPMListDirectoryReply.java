/*
 * Decodes a directory listing: a count followed by that many entries. Each entry is read by the
 * nested TXPMFileStat constructor and appended to fileList. The list is created before any
 * parsing, so getFileList never returns null and is empty when no payload was given.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXPMListDirectoryReply extends TXPMReply {
    private List<TXPMFileStat> fileList;

    public List<TXPMFileStat> getFileList() {
        return fileList;
    }

    public TXPMListDirectoryReply(int value, int requestId, int reserved) {
        super(value, requestId, reserved, null);
        // No payload is parsed here, so the listing stays empty.
        this.fileList = new ArrayList<TXPMFileStat>();
    }

    public TXPMListDirectoryReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        // Must be set before parsePayload, because parse appends to it.
        this.fileList = new ArrayList<TXPMFileStat>();
        if (payload != null) {
            parsePayload(payload);
        }
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        // A zero or negative count reads no entries.
        int num_files = dis.readInt();
        // Parse directory entries info
        for (int i = 0; i < num_files; i++) {
            TXPMFileStat fstat = new TXPMFileStat(dis);
            this.fileList.add(fstat);
        }
    }

    public static class TXPMFileStat {
        private String name;
        private boolean isDirectory;
        private long size;

        /**
         * Each entry is an unused int, a flag byte, a 64-bit size and the name, read in that
         * order.
         */
        public TXPMFileStat(TXPMDataInputStream dis) throws IOException {
            // Leading int is not used
            dis.readInt();
            // A flag byte of 0 marks a directory; any other value marks a file.
            this.setDirectory(dis.readByte() == 0);
            this.setSize(dis.readLong());
            this.setName(dis.readPString());
        }

        public boolean isDirectory() {
            return isDirectory;
        }

        public void setDirectory(boolean isDirectory) {
            this.isDirectory = isDirectory;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String toString() {
            // Directories print as "docs/" and files as "a.txt        size: 12b".
            return  name + (isDirectory ? "/" : "        size: " + size + "b");
        }
    }

}
