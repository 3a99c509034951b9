/*
 * Declares the MyBatis statements for node runtime records: crash reports, node health rows,
 * xsessions and their archive copies, and xsession history and sharing entries. It also declares
 * the last-history and last-log id lookups. Several update statements take the whole NmXsession
 * bean, and the columns each one writes are set in the statement mapping; NodeModelWrapperMapper
 * picks among them by an update type code.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.node.NmCrashReport;
import com.weldero.connectivity.etx.core.model.node.NmNodeHealth;
import com.weldero.connectivity.etx.core.model.node.NmXsession;
import com.weldero.connectivity.etx.core.model.node.NmXsessionHistory;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface NodeModelMapper {

	ETXID selectNmLastXsessionHistoryId(ETXID id);
	void createNmCrashReport(NmCrashReport data);
	void createNmNodeHealth(NmNodeHealth data);
	int updateNmNodeHealth(NmNodeHealth data); 
	int deleteNmNodeHealth(ETXID id); 
	
	 /**
	  * The node id is bound as nodeId and the new value as lastId.
	  */
	 int  updateNmLastXsessionHistoryId(@Param("nodeId") ETXID id, @Param("lastId") ETXID value);
	
	void createNmXsession(NmXsession data);
	int updateNmXsession(NmXsession data); 
	int updateNmXsessionOthers(NmXsession data);
	int updateNmXsessionSuspendInfo(NmXsession data);
	int updateNmXsessionUsage(NmXsession data);
	int updateNmXsessionPerfData(NmXsession data);
	int updateNmXsessionOwnerId(NmXsession data);
	
	
	void updateNmXsessionArchive(NmXsession data);  
	NmXsession selectNmXsessionById(ETXID id);
	NmXsession selectNmXsessionArchiveById(ETXID id);
	List<NmXsession> selectNodeNmXsession(ETXID id); 
	void archiveNmXsession(ETXID id); 
	void deleteNmXsession(ETXID id); 
	//NmXessionHistory
	void createNmXsessionHistory(NmXsessionHistory data);
	void createNmXsessionSharing(NmXsessionHistory data); 
	int updateNmXsessionSharing(NmXsessionHistory data); 
	void closeNmXsessionSharing(NmXsessionHistory data);
	ETXID selectLastNodeLogId (ETXID id); 
	
}
