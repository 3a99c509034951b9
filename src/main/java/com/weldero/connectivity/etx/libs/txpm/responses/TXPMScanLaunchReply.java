/*
 * Decodes an application scan reply: a hash string, an app count, a separate element count, then
 * four strings per app. Each app's name, path, arguments and working directory are gathered into a
 * TXPMAppInfo object.
 */
package com.weldero.connectivity.etx.libs.txpm.responses;

import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TXPMScanLaunchReply extends TXPMReply {
    private List<TXPMAppInfo> apps;
    private String hash;
    private int numElements;

    public TXPMScanLaunchReply(int value, int requestId, int reserved, byte[] payload) {
        super(value, requestId, reserved, payload);
        this.apps = new ArrayList<TXPMAppInfo>();
        if (payload != null) {
            parsePayload(payload);
        }
    }

    protected void parse(TXPMDataInputStream dis) throws IOException {
        hash = dis.readPString();
        int numApps = dis.readInt();
        // Only stored; the loop is driven by the app count read just before it.
        numElements = dis.readInt();
        // A zero or negative app count leaves the list empty.
        for (int count = 0; count < numApps; count++) {
            TXPMAppInfo app = new TXPMAppInfo();
            app.setName(dis.readPString());
            app.setPath(dis.readPString());
            app.setArguments(dis.readPString());
            app.setWorkDir(dis.readPString());
            apps.add(app);
        }
    }

    public String getHash() {
        return hash;
    }

    public int getNumElements() {
        return numElements;
    }

    public List<TXPMAppInfo> getApps() {
        return apps;
    }
}
