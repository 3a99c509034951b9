/*
 * Holds six values captured at construction and copies them into a new LogEvent on each logEvent
 * call, which is then passed to the audit service. Field one goes to paramLong, two to paramStr,
 * four to the object id and five to the message, while three (with a prefix) and six become the
 * two params.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogEvent;
import com.weldero.connectivity.etx.core.model.LogMessage;

public class LogEventHelper {
	Long one;
	String two;
	String three;
	ETXID four;
	String five;
	String six;
	
	/**
	 * Leaves every field null, so events built from it carry null values and params of {null,
	 * null}.
	 */
	public LogEventHelper(){
		
	}
	
	public LogEventHelper(Long oneParamLong, String twoParamStr, String threeObjName, ETXID fourObjId, String fiveMessage, String sixExtraParamStr){
		this.one = oneParamLong;
		this.two = twoParamStr;
		this.three = threeObjName;
		this.four = fourObjId;
		this.five = fiveMessage;
		this.six = sixExtraParamStr;
	}
	
	public static LogEventHelper init(Long oneParamLong, String twoParamStr, String threeObjName, ETXID fourObjId, String fiveMessage, String sixExtraParamStr){
		return new LogEventHelper(oneParamLong, twoParamStr, threeObjName, fourObjId, fiveMessage, sixExtraParamStr);
	}
	
	public void logEvent(LogMessage message, ETXID userId, String remoteIP){
		LogEvent logEvent = init(message, userId, remoteIP);
		CoreFactory.getInstance().audit().logEvent(logEvent);
	}
	
	private LogEvent init(LogMessage message, ETXID userId, String remoteIP){
		LogEvent logEvent = new LogEvent(message, userId, remoteIP);
		logEvent.setParamLong(this.one);
		logEvent.setParamStr(this.two);
		// The prefix is applied to a local copy, so the field stays the same across calls.
		String objName = this.three;
		if(objName != null){
			objName = "altObjName:"+objName;
		}
		logEvent.setObjectId(this.four);
		logEvent.setMessage(this.five);
		// The params array always has two entries; a name "Report" becomes "altObjName:Report",
		// and a null name stays null.
		logEvent.setParams(new String[]{objName, six});
		return logEvent;
	}
	
	/**
	 * Same event as the shorter overload, with node id and display number set before it is sent to
	 * audit.
	 */
	public void logEvent(LogMessage message, ETXID userId, String remoteIP, ETXID nodeId, Integer displayNumbe){
		LogEvent logEvent = init(message, userId, remoteIP);
		logEvent.setNodeId(nodeId);
		logEvent.setDisplayNumber(displayNumbe);
		CoreFactory.getInstance().audit().logEvent(logEvent);
	}
}
