package com.weldero.connectivity.etx.core.licensing.impl.transport;

import java.io.Serializable;
import java.util.Date;

//
// Used by master to send when the last license server update was performed
//
public class MasterInfo implements Serializable {	
	private static final long serialVersionUID = -1L;

	private String uuid;
	private Date heartbeat;

	public MasterInfo(String uuid) {	
		this.uuid = uuid;
		this.heartbeat = new Date();
	}

	public String getUuid() {
		return uuid;
	}

	public Date getHeartbeat() {
		return heartbeat;
	}
}
