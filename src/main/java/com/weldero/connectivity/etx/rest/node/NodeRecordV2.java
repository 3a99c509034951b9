/*
 * A mutable bean describing one node as a REST record: its id, address, feature settings, session
 * counts, resource figures, API levels and health timestamps. Setters fill it and Jackson turns it
 * into JSON. A few getters derive values instead of returning a field: the bracketed name-and-port
 * string, the PM API level check, and the platform type parsed from the platform string. The proxy
 * and auth features, and the platform, can each be set from a raw string that is parsed as it is
 * stored.
 */
package com.weldero.connectivity.etx.rest.node;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.NodeId;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.NodeStatus;
import com.weldero.connectivity.etx.core.model.PlatformType;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Implements NodeStatus and NodeId, so code that needs only status or identity can take this
 * record through those interfaces, and Serializable so it can be written with Java serialization.
 */
public class NodeRecordV2 implements NodeStatus, NodeId, Serializable{

	@ApiModelProperty(example="12345678-1234-5678-1234-567812345678")
	private String id;
	private String hostname;
	private int port;
	private String version;
	private NodeFeature proxy;
	private NodeFeature auth;
	private boolean enabled;
	/**
	 * A Boolean wrapper rather than a primitive, so it can hold null as a third state that is
	 * distinct from true and false.
	 */
	private Boolean allowNewSession;
	/**
	 * Jackson leaves this flag out of the JSON, while Java serialization of the record still
	 * includes it.
	 */
	@JsonIgnore
	private boolean trusted;
	private boolean connected;
	private boolean ready;
	private String platform;
	private PlatformType platformType;
	private NodeRegistration registrationState;
	private int total;
	private int active;
	private int suspended;
	private int users;
	private int cpu;
	private int mem;
	private String proxyApiLevel;
	private String pmApiLevel;
	private String txpmApiLevel;
	@ApiModelProperty(example="1636992723597")
	private Date serverTime;
	@ApiModelProperty(example="1636992723597")
	private Date lastHealth;
	private boolean dbDisconnected;
	private CoreConstants.NodeState substate;

	public NodeRecordV2(){
	}

	public void setSubstate(CoreConstants.NodeState substate){this.substate = substate;}

	public Boolean getAllowNewSession() {
		return allowNewSession;
	}

	public void setAllowNewSession(Boolean allowNewSession) {
		this.allowNewSession = allowNewSession;
	}

	public String getHostname() {
		return hostname;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String getNameAndPort() {
		// IPv6 literals contain colons, so they are bracketed to keep the port separable.
		// "fe80::1" with port 5500 gives "[fe80::1]:5500", and "host1" gives "host1:5500". A
		// hostname that already contains "]" is left unbracketed, and a null hostname gives
		// "null:5500".
		if(hostname != null && hostname.indexOf(":") >= 0 && hostname.indexOf("]")<0){
			return "[" + hostname + "]:" + port;
		}
		return hostname + ":" + port;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public NodeFeature getProxy() {
		return proxy;
	}

	/**
	 * String overload: the raw value is turned into a NodeFeature by NodeFeature.parse before it
	 * is stored, so getProxy always returns the parsed form.
	 */
	public void setProxy(String proxy) {
		this.proxy = NodeFeature.parse(proxy);
	}

	public NodeFeature getAuth() {
		return auth;
	}

	/**
	 * String overload for auth, parsed by NodeFeature.parse in the same way as setProxy(String).
	 */
	public void setAuth(String auth) {
		this.auth = NodeFeature.parse(auth);
	}


	/**
	 * Typed overload that stores an already-parsed feature unchanged.
	 */
	public void setProxy(NodeFeature proxy) {
		this.proxy = proxy;
	}

	public void setAuth(NodeFeature auth) {
		this.auth = auth;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isTrusted() {
		return trusted;
	}
	
	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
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
	
	public CoreConstants.NodeState getSubstate() {
		return null;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public NodeRegistration getRegistrationState() {
		return registrationState;
	}

	public void setRegistrationState(NodeRegistration registrationState) {
		this.registrationState = registrationState;
	}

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

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	public int getCpu() {
		return cpu;
	}

	public void setCpu(int cpu) {
		this.cpu = cpu;
	}

	public int getMem() {
		return mem;
	}

	public void setMem(int mem) {
		this.mem = mem;
	}

	public String getProxyApiLevel() {
		return proxyApiLevel;
	}

	public void setProxyApiLevel(String proxyApiLevel) {
		this.proxyApiLevel = proxyApiLevel;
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

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date serverTime) {
		this.serverTime = serverTime;
	}

	public Date getLastHealth() {
		return lastHealth;
	}

	public void setLastHealth(Date lastHealth) {
		this.lastHealth = lastHealth;
	}

	public boolean isDbDisconnected() {
		return dbDisconnected;
	}

	public void setDbDisconnected(boolean dbDisconnected) {
		this.dbDisconnected = dbDisconnected;
	}

	/**
	 * The one PM API level this record accepts, compared as an exact string.
	 */
	public String getCompatiblePmApiLevel() {
		return "4";
	}
	
	/**
	 * Calling equals on the constant means a null pmApiLevel gives false instead of throwing. The
	 * match is an exact string match, so "4" passes while "4.0" or " 4" fail.
	 */
	public boolean isPmApiLevelCompatible() {
		return getCompatiblePmApiLevel().equals(getPmApiLevel());
	}
	
	public String getPlatform() {
		return platform;
	}
	
	/**
	 * Keeps platform and platformType in step, so a later getPlatformType call needs no parse as
	 * long as this parse gave a non-null result.
	 */
	public void setPlatform(String platform) {
		this.platform = platform;
		this.platformType = PlatformType.parseNodeValue(platform);
	}
	
    /**
     * Parses the type again from platform only while the cached value is null. If the parse yields
     * null, every call retries it, and nothing is cached until a call gives a non-null type.
     */
    public PlatformType getPlatformType() {
    	if(platformType == null){
    		platformType =  PlatformType.parseNodeValue(platform);
    	}
		return platformType;
	}
}
