/*
 * Base for a request sent through a service or a node client: each instance takes a process-wide
 * increasing request id and a start time when constructed, and carries its command, parameters and
 * routing settings. A subclass writes it to the wire through writeTXPMBytes. Each run method calls
 * beforeSend and then hands the query to the service or to a client. Replies are built by
 * createReply, which stamps the end time, and are delivered through onReady to the registered
 * callback. Static helpers compute the encoded size of length-prefixed strings, binary blobs, CSV
 * data and ids.
 */
package com.weldero.connectivity.etx.libs.txpm;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.nio.TXPMDataOutputStream;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.utils.csv.CsvOutData;

import io.netty.util.Timeout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base TXPM query class
 */
public abstract class TXPMQuery {
    /**
     * Called from onReady with this query and each reply it receives.
     */
    public interface IOnReply {
        void onReply(TXPMQuery query, TXPMReply reply);
    }

    public static Logger logger = LoggerFactory.getLogger(TXPMQuery.class);
    /**
     * Shared by every query in the process; the atomic increment gives concurrent constructors
     * distinct ids, the first being 1.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger(0);
    protected TXPMService service;
    private QueryType cmd;
    private Object[] params;
    private IOnReply onReply;
    protected int requestId;
    private long startNs;
    private long endNs;
    private boolean transferable;
    private Timeout timeout;
    private long replyTimeout;
    private String proxyApiLevel;
    private NodeGroup nodeGroup;
    private PlatformType platform;
    private boolean rdp;
    protected SimpleNode node;
    protected List<SimpleNode> nodes;
    protected List<NodeGroup> nodeGroups;

    public TXPMQuery(TXPMService service, QueryType cmd, SimpleNode node) {
        this.node = node;
        this.service = service;
        this.cmd = cmd;
        // Assigned once here; setRequestId always throws, so the id cannot change afterwards.
        requestId = nextRequestId();
        startNs = System.nanoTime();
    }

    public TXPMQuery params(Object... params) {
        this.params = params;
        return this;
    }

    public int getRequestId() {
        return this.requestId;
    }

    public void setRequestId(int requestId) {
        throw new IllegalArgumentException();
    }

    public int nextRequestId() {
        return requestCounter.incrementAndGet();
    }

    public TXPMQuery transferable() {
        transferable = true;
        return this;
    }

    public QueryType getCmd() {
        return cmd;
    }

    public String getAuthCookie() {
        return "";
    }

    public String getSessionId() {
        return "";
    }

    /**
     * Creates the future, calls beforeSend and passes the query to the service, then returns the
     * future without waiting for a reply.
     */
    public <T extends TXPMReply> TXPMReplyFuture<T> run() {
        TXPMReplyFuture<T> ret = new TXPMReplyFuture<T>(this);
        beforeSend();
        service.run(this);
        return ret;
    }
    /**
     * Same sequence as run(), but the query is queued on the given client instead of the service.
     */
    public <T extends TXPMReply> TXPMReplyFuture<T> run(INodeClient client) {
        TXPMReplyFuture<T> ret = new TXPMReplyFuture<T>(this);
        beforeSend();
        client.enqueue(this);
        return ret;
    }

    /**
     * Buffers replies that arrive after a future callback has already completed; capacity is 64,
     * and ArrayBlockingQueue.add throws IllegalStateException once it is full.
     */
    private ArrayBlockingQueue<TXPMReply> replies = new ArrayBlockingQueue<>(64);
    /**
     * Always returns a new future, completed with the oldest buffered reply if one exists and left
     * open otherwise. Sharing the lock with onReady means no other thread can drain the queue
     * between peek and take here, so take does not block.
     */
    public synchronized <T extends TXPMReply> TXPMReplyFuture<T> getNextReply() {
        TXPMReplyFuture<T> ret = new TXPMReplyFuture<T>(this);
        if( replies.peek() != null ) {
            try {
                ret.onReply(this, replies.take());
            } catch (InterruptedException e) { 

            }
        }
        return ret;
    }
    public TXPMQuery run(IOnReply callback) {
        setOnReply(callback);
        beforeSend();
        service.run(this);
        return this;
    }

    /**
     * afterReply runs for every reply before dispatch. When the callback is a future that is
     * already done, the reply is queued for getNextReply instead; when no callback is set, the
     * reply goes nowhere.
     */
    public synchronized void onReady(TXPMReply reply) {
        afterReply(reply);        
        if( onReply instanceof TXPMReplyFuture && ((TXPMReplyFuture)onReply).isDone() ) {
            replies.add(reply); 
            return;
        }
        if( onReply != null ) onReply.onReply(this, reply);
    }

    protected void beforeSend() {
    }

    protected void afterReply(TXPMReply reply) {
    }

    public IOnReply getOnReply() {
        return onReply;
    }

    public void setOnReply(IOnReply onReply) {
        this.onReply = onReply;
    }

    public SimpleNode getNode() {
        return this.node;
    }

    public void setNode(SimpleNode node) {
        this.node = node;
    }

    public String getProxyApiLevel() {
        return proxyApiLevel;
    }

    public void setProxyApiLevel(String proxyApiLevel) {
        this.proxyApiLevel = proxyApiLevel;
    }

    public abstract void writeTXPMBytes(TXPMDataOutputStream dos) throws IOException;

    public List<SimpleNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<SimpleNode> nodes) {
        this.nodes = nodes;
    }

    public Object[] getParams() {
        return params;
    }

    /**
     * An index past the end is logged and then still throws ArrayIndexOutOfBoundsException at the
     * array access; if params(...) was never called, params is null and the access throws
     * NullPointerException.
     */
    public Object getParam(int idx) {
        if (idx >= params.length) {
            logger.error("Absent parameter {} in TXPM command {}", idx, this.toString());
        }
        return params[idx];
    }

    public String getStrParam(int idx) {
        return (String) getParam(idx);
    }

    /**
     * The cast unboxes the value, so a parameter that is not a Byte throws ClassCastException.
     */
    public byte getByteParam(int idx) {
        return (Byte) getParam(idx);
    }

    public boolean isTransferable() {
        return transferable;
    }

    /**
     * Clearing the reference after cancelling makes a second call do nothing.
     */
    public void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }

    public void setTimeout(Timeout timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the larger of this query's timeout and the default, so an unset value of 0 yields
     * the default: with a default of 3000, a replyTimeout of 5000 gives 5000 and 1000 gives 3000.
     */
    public long getReplyTimeout(long defReplyTimeout) {
        return replyTimeout < defReplyTimeout ? defReplyTimeout : replyTimeout;
    }

    public TXPMQuery setReplyTimeout(long replyTimeout) {
        this.replyTimeout = replyTimeout;
        return this;
    }

    public NodeGroup getNodeGroup() {
        return nodeGroup;
    }

    public TXPMQuery setNodeGroup(NodeGroup nodeGroup) {
        this.nodeGroup = nodeGroup;
        return this;
    }

    public PlatformType getPlatform() {
        return this.platform;
    }

    public TXPMQuery setPlatform(PlatformType platform) {
        this.platform = platform;
        return this;
    }

    public boolean isRdp() {
        return rdp;
    }

    public TXPMQuery setRdp(boolean rdp) {
        this.rdp = rdp;
        return this;
    }

    /**
     * The reply carries this query's requestId, and its payload is parsed only when non-null;
     * setting endNs here fixes the value getProcessingTime reports.
     */
    public TXPMReply createReply(int value, int reserved, byte[] payload) {
        TXPMReply ret = new TXPMReply(value, requestId, reserved, payload);
        if (payload != null)
            ret.parsePayload(payload);
        endNs = System.nanoTime();
        return ret;
    }

    /**
     * Milliseconds since construction; if no reply has been created yet, endNs is pinned now, so
     * later calls return the same figure. A start of 1,000,000,000 ns and an end of 1,250,000,000
     * ns gives 250.
     */
    public long getProcessingTime() {
        if (endNs == 0) {
            endNs = System.nanoTime();
        }
        return (endNs - startNs) / 1000000;
    }

    @Override
    public String toString() {
        return cmd + "{reqId:" + requestId + ", " + (getParams() == null ? "[]" : Arrays.asList(getParams())) + "}";
    }

    /**
     * Four length bytes, the UTF-8 bytes, plus one more byte: "abc" gives 4+3+1=8, and "é", which
     * is two UTF-8 bytes, gives 7.
     */
    public static int lenPString(String str) {
        try {
            return 4 + str.getBytes("UTF-8").length + 1;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Four bytes, then the header and each line sized as strings: header "a,b" with lines "1,2"
     * and "3,4" gives 4+8+8+8=28.
     */
    public static int lenSCVData(CsvOutData data) {
        int len = 4;
        len += lenPString(data.getCsvHeader());
        for (String line : data.getCsvLines()) {
            len += lenPString(line);
        }
        return len;
    }

    /**
     * A four-byte prefix plus the raw bytes, without the extra byte that lenPString adds.
     */
    public static int lenPBinary(byte[] data) {
        return 4 + data.length;
    }

    /**
     * A null id is sized as an empty string, which is 5 bytes.
     */
    public static int lenETXUUID(ETXID uuid) {
        String str = uuid == null ? "" : uuid.toString();
        return lenPString(str);
    }

    public List<NodeGroup> getNodeGroups() {
        return nodeGroups;
    }

    public void setNodeGroups(List<NodeGroup> nodeGroups) {
        this.nodeGroups = nodeGroups;
    }
}
