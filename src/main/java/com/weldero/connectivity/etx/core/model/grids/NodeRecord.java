/*
 * Extends the node model with what a grid row shows beyond registration: software version and API
 * levels, auth and proxy features, registration and live state, session counts, CPU and memory
 * load, and the time of the last health report. Equality and hashing come from SimpleNode, so two
 * records with the same node id are equal even when their counts or state differ. The auth and
 * proxy setters take text and store it parsed, so a string source can fill them while readers get
 * NodeFeature values.
 */
package com.weldero.connectivity.etx.core.model.grids;

import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.NodeStatus;
import com.weldero.connectivity.etx.core.model.SimpleNode;

import java.util.Date;

/**
 * A row of the nodes grid: the node, its roles, its live state, and its session and load
 * counts.
 */
public class NodeRecord extends SimpleNode implements NodeStatus {

    private static final long serialVersionUID = 1L;

    private String version;
    private String pmApiLevel;
    private String txpmApiLevel;
    private NodeFeature auth;
    private NodeFeature proxy;
    private boolean allowNewSession;
    private NodeRegistration registrationState;
    private boolean connected;
    private boolean ready;
    /**
     * Finer state beside the connected and ready flags; null unless set.
     */
    private CoreConstants.NodeState substate;
    /**
     * Counts are stored as given; this class computes no relation between total, active and
     * suspended.
     */
    private int total;
    private int active;
    private int suspended;
    private int users;
    private int cpu;
    private int mem;
    /**
     * Null until a health report time is set, and cpu and mem stay 0 until then, which reads the
     * same as an idle node.
     */
    private Date lastHealth;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPmApiLevel() {
        return pmApiLevel;
    }

    public void setPmApiLevel(String pmApiLevel) {
        this.pmApiLevel = pmApiLevel;
    }

    public String getTxpmApiLevel() {
        return txpmApiLevel;
    }

    public void setTxpmApiLevel(String txpmApiLevel) {
        this.txpmApiLevel = txpmApiLevel;
    }

    public NodeFeature getAuth() {
        return auth;
    }

    /**
     * Takes the stored code, see NodeFeature.
     */
    public void setAuth(String auth) {
        // The getter returns the parsed NodeFeature while this setter accepts a String, so the two
        // do not form a symmetric bean pair. How null or unknown codes come out depends on
        // NodeFeature.parse.
        this.auth = NodeFeature.parse(auth);
    }

    public NodeFeature getProxy() {
        return proxy;
    }

    /**
     * Takes the stored code, see NodeFeature.
     */
    public void setProxy(String proxy) {
        // Same parsing as setAuth.
        this.proxy = NodeFeature.parse(proxy);
    }

    public boolean isAllowNewSession() {
        return allowNewSession;
    }

    public void setAllowNewSession(boolean allowNewSession) {
        this.allowNewSession = allowNewSession;
    }

    public NodeRegistration getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(NodeRegistration registrationState) {
        this.registrationState = registrationState;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public CoreConstants.NodeState getSubstate() {
        return substate;
    }

    public void setSubstate(CoreConstants.NodeState substate) {
        this.substate = substate;
    }

    /**
     * Sessions on the node.
     */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getSuspended() {
        return suspended;
    }

    public void setSuspended(int suspended) {
        this.suspended = suspended;
    }

    /**
     * Distinct users with sessions on the node.
     */
    public int getUsers() {
        return users;
    }

    public void setUsers(int users) {
        this.users = users;
    }

    /**
     * CPU usage in percent at the last health report.
     */
    public int getCpu() {
        return cpu;
    }

    public void setCpu(int cpu) {
        this.cpu = cpu;
    }

    /**
     * Memory usage in percent at the last health report.
     */
    public int getMem() {
        return mem;
    }

    public void setMem(int mem) {
        this.mem = mem;
    }

    public Date getLastHealth() {
        return lastHealth;
    }

    public void setLastHealth(Date lastHealth) {
        this.lastHealth = lastHealth;
    }
}
