/*
 * Forwards node runtime record operations to NodeModelMapper and adds logic in two places. A crash
 * report is written only when XMapperWrapper shows no crash status for the xsession. A numeric
 * update type selects which partial xsession update statement runs. Every other method makes
 * exactly one mapper call and returns its result, if any, unchanged.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.node.NmCrashReport;
import com.weldero.connectivity.etx.core.model.node.NmNodeHealth;
import com.weldero.connectivity.etx.core.model.node.NmXsession;
import com.weldero.connectivity.etx.core.model.node.NmXsessionHistory;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeModelWrapperMapper {
	private static Logger logger = LoggerFactory.getLogger(NodeModelWrapperMapper.class);
	/**
	 * Guice injects both mapper fields, so they stay null until the injector has built the
	 * instance.
	 */
	@Inject
	private NodeModelMapper _mapper;
	@Inject
	private XMapperWrapper  _xMapper;
	public ETXID selectNmLastXsessionHistoryId(ETXID id) {
		return _mapper.selectNmLastXsessionHistoryId(id);   
	} 
	public int  updateNmLastXsessionHistoryId(ETXID id, ETXID value) {
		return _mapper.updateNmLastXsessionHistoryId(id, value);   
	} 

	public  void createNmCrashReport(NmCrashReport data) {
		// The status check and the insert share one try block, so a failure in either one reaches
		// the same catch.
		try {
			//create the report only if the xsession has no crash status yet
			if(_xMapper.getCrashStatus(data.getSessionId())==null){
				_mapper.createNmCrashReport(data);
			}  
		} catch (Exception ex) {
		  // Exceptions that ExceptionHelper.isIntegrity classifies as integrity errors are
		  // swallowed, and the method returns normally with nothing created by this call. Any
		  // other exception propagates to the caller.
		  if (!ExceptionHelper.isIntegrity(ex)) {		    	
			   throw ex;
		   } 				
		}  
	}
	
	// NmNodeHealth [health, archive]
	public void  createNmNodeHealth(NmNodeHealth data) {
		 _mapper.createNmNodeHealth(data);
	}
	public int  updateNmNodeHealth(NmNodeHealth data) {
		return _mapper.updateNmNodeHealth(data);  
	} 
	public  int deleteNmNodeHealth(ETXID id) {
		return _mapper.deleteNmNodeHealth(id);  
	}
	//NmXsession [health, archive]
	public void createNmXsession(NmXsession data) {  
		 _mapper.createNmXsession(data);  
	}	
	public int updateNmXsession(NmXsession data) {
		
		// Runs the full update statement, unlike the overload below, which runs one partial
		// update.
		return _mapper.updateNmXsession(data); 
	}
	public int updateNmXsession(NmXsession data, int updateType) {		
		// 1: usage, 2: performance data, 3: suspend info, other: remaining fields
		switch (updateType) {
		case 1:
			return _mapper.updateNmXsessionUsage(data);
		case 2:
			return _mapper.updateNmXsessionPerfData(data);
		case 3:
			return _mapper.updateNmXsessionSuspendInfo(data); 
		default:
			return _mapper.updateNmXsessionOthers(data);  				
		}				 
	}
	public void updateNmXsessionArchive(NmXsession data) {
		_mapper.updateNmXsessionArchive(data);  
	} 
	public NmXsession selectNmXsessionById(ETXID id) {
		return _mapper.selectNmXsessionById(id); 
	}
	public NmXsession selectNmXsessionArchiveById (ETXID id ) {
		return  _mapper.selectNmXsessionArchiveById(id); 
	}
	public List<NmXsession> selectNodeNmXsession(ETXID id) {
		return _mapper.selectNodeNmXsession(id);  
	}
	public void archiveNmXsession(ETXID id) {
		_mapper.archiveNmXsession(id);  
	}
	public void deleteNmXsession(ETXID id ) {
		_mapper.deleteNmXsession(id);  
	}
	
	//NmXessionHistory
	public void  createNmXsessionHistory(NmXsessionHistory data) {
		_mapper.createNmXsessionHistory(data);  
	} 
	public void createNmXsessionSharing(NmXsessionHistory data) {
		_mapper.createNmXsessionSharing(data); 
	} 
	public int  updateNmXsessionSharing(NmXsessionHistory data) {
		return _mapper.updateNmXsessionSharing(data);  
	}
	public void  closeNmXsessionSharing(NmXsessionHistory data) {
		 _mapper.closeNmXsessionSharing(data);  
	}
	public ETXID selectLastNodeLogId (ETXID id ) {
		return _mapper.selectLastNodeLogId(id);   
	}
	
	public int updateNmXsessionOwnerId(NmXsession data) {
		return _mapper.updateNmXsessionOwnerId(data);  
	}

}
