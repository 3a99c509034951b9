package com.weldero.connectivity.etx.core.licensing.impl.transport;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.locks.Lock;

//
// Used to avoid serializing fields with no getter
//
@JsonAutoDetect
public abstract class HostLicenseMixIn { 
	@JsonIgnore abstract boolean isMaster();
	@JsonIgnore abstract Lock getUpdateLock();
}
