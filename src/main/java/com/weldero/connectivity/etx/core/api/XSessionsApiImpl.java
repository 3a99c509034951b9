/*
 * Serves session lookups for the current user, for given users or logins, for a node, and for
 * paged queries, each delegating to the injected XMapperWrapper. When the detailed flag is set,
 * the methods that take it pass every returned session to the core session API's setAddInfo before
 * returning the list. Paged queries run the inherited filter steps on the Query first, so the
 * fetch and the count read the same filters. isFirstOneOfOverLimits reports whether a session is
 * the one sitting exactly at a limit position when sessions are ordered by start time.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.XMapperWrapper;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.core.model.grids.SessionRecord;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods for finding the sessions for the current user or 
 * all of the sessions
 */
public class XSessionsApiImpl extends BaseApiImpl implements XSessionsApi
{

	private static Logger logger = LoggerFactory.getLogger(XSessionsApiImpl.class);
	/**
	 * Supplied by Guice injection; every lookup depends on it, so it must be set before any call.
	 */
	@Inject
	private XMapperWrapper _xMapper;

	@Override
	public List<XSession> getXSessions(boolean detailed)
	{		

		// The user comes from SecurityContext rather than a parameter, so results follow whoever
		// is current when called.
		List<XSession> xSessions = _xMapper.getXSessions(SecurityContext.getCurrentUserId());
		if(detailed)
		{
			EtxCore core = (EtxCore)CoreFactory.getInstance();
			for(XSession xSession: xSessions)
			{
				core.getCoreXSessionApi().setAddInfo(xSession, true);	
			}
		}
		return xSessions;
	}

	public List<XSession> getSharedXSessions()
	{		
		List<XSession> ret = _xMapper.getSharedXSessions(SecurityContext.getCurrentUserId());
		logger.debug("getSharedXSessions Retrieved {} sessions for {}", ret.size(), SecurityContext.getCurrentUserLogin());

		
		return ret;
	}

	@Override
	public XSession getSharedXSession(ETXID xsessionId, ETXID userId)
	{		
		return _xMapper.getSharedXSession(xsessionId, userId);
	}

	@Override
	public List<XSession> getAllXSessions(boolean detailed)
	{		
		// Unlike the other variants, the detailed flag reaches the mapper as well as controlling
		// the setAddInfo pass.
		List<XSession> xSessions = _xMapper.getAllXSessions(detailed);	
		if(detailed)
		{
			EtxCore core = (EtxCore)CoreFactory.getInstance();
			for(XSession xSession: xSessions)
			{
				core.getCoreXSessionApi().setAddInfo(xSession, true);	
			}
		}
		return xSessions;
	}


	@Override
	public List<XSession> getXSessions(String[] logins, boolean detailed)
	{		

		// The logins array is handed to the mapper unchanged; sessions are only enriched when
		// detailed is true.
		List<XSession> xSessions = _xMapper.getXSessionsByLogins(logins);	
		if(detailed)
		{
			EtxCore core = (EtxCore)CoreFactory.getInstance();
			for(XSession xSession: xSessions)
			{
				core.getCoreXSessionApi().setAddInfo(xSession, true);	
			}
		}
		return xSessions;
	}

	@Override
	public List<XSession> getXSessions(ETXID userId, boolean detailed)
	{		
		List<XSession> xSessions = _xMapper.getXSessions(userId);	
		if(detailed)
		{
			EtxCore core = (EtxCore)CoreFactory.getInstance();
			for(XSession xSession: xSessions)
			{
				core.getCoreXSessionApi().setAddInfo(xSession, true);
			}
		}
		return xSessions;
	}


	@Override
	public List<XSession> getXSessionsByNodeId(ETXID nodeId) {
		return _xMapper.getXSessionsByNodeId(nodeId);
	}

	@Override
	public QueryResult<XSession> getSessions(Query q)
	{		
		// Both filter steps change q in place and must run before getSessions and countSessions,
		// which read the same object.
		processSessionsFilter(q);		
		processSessionSearchFilter(q);
		List<XSession> sessions = _xMapper.getSessions(q);
		return new QueryResult<XSession>(_xMapper.countSessions(q), sessions);
	}
	
	public QueryResult<SessionRecord> getSessionRecords(Query q)
	{        
        processSessionsFilter(q);      
        processSessionSearchFilter(q);
        List<XSession> sessions = _xMapper.getSessions(q);
        List<SessionRecord> sessionRecords = new ArrayList<>();
		// A null list from the mapper yields an empty record list instead of failing.
		if(sessions != null){
			for(XSession xs:sessions){
				SessionRecord sr = new SessionRecord();
				BeanUtils.copyProperties(sr, xs, true);
				// A record is marked as own only when its owner id equals the current user's id.
				sr.setOwnSession(SecurityContext.getCurrentUserId().equals(xs.getOwnerId()));
				sessionRecords.add(sr);
			}
		}
        int total = 0;
        // The count query runs only when requested; otherwise the total is reported as 0, not as
        // the page size.
        if (q.isTotalCount())
            total = _xMapper.countSessions(q);
        return new QueryResult<SessionRecord>(total, sessionRecords);
    }

	@Override
	public boolean isFirstOneOfOverLimits(int limit, ETXID sessionId, ETXID userId, List<ETXID> nodeIds)
	{
		Query q = new Query();
		q.setSortColumn("timeStart");
		q.setAscending(true);
		// Converts the one-based limit to a zero-based offset: limit 3 gives offset 2, the third
		// session by start time, and a limit of 0 or below gives offset 0.
		limit = limit < 1 ? 0 : limit - 1;
		//if limit = 3, then start at the 3rd item
		q.setPageSize(10);//lists at most 10 sessions from the offset
		q.setOffset(limit);
		if (userId != null)
			q.setETXUUIDSubFilter("userId", userId);
		if (nodeIds != null && nodeIds.size() > 0) {
			// The cast requires an ArrayList, which the overload below always passes; a null or
			// empty list adds no node filter.
			q.setTempTable((ArrayList<ETXID>)nodeIds);
		}
			
		List<XSession> sessions =  _xMapper.getSessions(q);
		if (sessions != null && !sessions.isEmpty()) {
			// True only if the session at the offset is this one: with sessions A, B, C, D started
			// in that order and limit 3, only C passes, and fewer sessions than the limit give an
			// empty page and false.
			if (sessionId.equals(sessions.get(0).getId())) {
				logger.debug("over limits: all sessions:"+sessions.stream().map(s -> s.getId().toString()).collect(Collectors.joining(",")));
				logger.debug("over limits: {},allow to launch, it is first one of over limits. sessionId={}", limit + 1 ,sessionId);
				return true;
			} else {
				logger.debug("over limits: all sessions:"+sessions.stream().map(s -> s.getId().toString()).collect(Collectors.joining(",")));
				logger.debug("over limits: {}, not allow to launch, not first one of over limits. sessionId={}", limit + 1 , sessionId);
			}
		}
		return false;
	}

	@Override
	public boolean isFirstOneOfOverLimits(int limit, ETXID sessionId, ETXID userId, ETXID nodeId, ETXID nodeGroupId) {
		// The node filter is built from the single node plus every node in the group; with neither
		// given the list stays empty, so only the user filter applies.
		ArrayList<ETXID> nodeIds = new ArrayList<ETXID>();

		if(nodeId!=null){
			nodeIds = new ArrayList<ETXID>();
			nodeIds.add(nodeId);
		}

		if(nodeGroupId!=null){
			List<SimpleNode> nodes = core.nodes().getNodesInGroup(nodeGroupId, true);
			if(nodes != null){
				for(SimpleNode n: nodes) {
					nodeIds.add(n.getId());
				}
			}
		}

		return isFirstOneOfOverLimits(limit, sessionId,userId, nodeIds);
	}

	
}
