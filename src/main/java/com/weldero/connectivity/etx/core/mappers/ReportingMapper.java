/*
 * Declares the MyBatis statements behind session reporting. These cover archiving and pruning
 * session events, a scratch copy of the events in a time window, and deletes of per-session
 * history, sharing, invite, access and attribute rows. They also cover report data and license
 * report rows keyed by time, and node, user and profile statistics inserted under a report data
 * id. The remaining statements are report, summary and top-user selects driven by ReportQuery or
 * Query. Date results come back null when the statement finds no row.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.ReportData;
import com.weldero.connectivity.etx.core.model.ReportDataDetail;
import com.weldero.connectivity.etx.core.model.ReportDataElement;
import com.weldero.connectivity.etx.core.model.SessionEvent;
import com.weldero.connectivity.etx.core.model.reporting.ReportQuery;
import com.weldero.connectivity.etx.core.model.reporting.SessionSummary;
import com.weldero.connectivity.etx.core.model.reporting.TopUser;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ReportingMapper {
	void insertSessionEventArchive(SessionEvent data);
	void deleteSessionEventArchive(ETXID id);
	/**
	 * The int is the number of archive rows the delete removed, as MyBatis reports it.
	 */
	int deleteSessionEventArchiveOlder(@Param("endTime") Date endTime, @Param("firstN") int firstN);
	void truncateSessionEventScratch();
	void copySessionEventsToScratch(@Param("startTime") Date startTime, @Param("endTime") Date endTime);
	List<SessionEvent> selectRawSessionDataActive();
	/**
	 * guardTime and firstN are bound by name, and the result is an empty list rather than null
	 * when nothing matches.
	 */
	List<SessionEvent> selectRawSessionDataArchive(@Param("guardTime") Date guardTime, @Param("firstN") int firstN);
	int countXSessionArchive(Query query);
	int checkSessionArchive(ETXID id); 
	
	List<SessionEvent> selectSessionHistory(ETXID id);
	List<SessionEvent> selectSessionShare(ETXID id);
	int countSessionEvents(@Param("fromDate") Date fromDate, @Param("toDate") Date toDate);
	/**
	 * The statement reaches the fields of the ReportQuery through the q prefix, next to the
	 * separately named paging and date arguments.
	 */
	List<SessionEvent> selectSessionEvents(@Param("pageSize") int pageSize,
			@Param("fromDate") Date fromDate, @Param("toDate") Date toDate,
			@Param("firstSessionId") ETXID firstSessionId, @Param("q") ReportQuery q);

	void insertReportData(ReportData reportData);
	void deleteReportData(ETXID id);
	void updateReportData(ReportData reportData);
	List<ReportData> selectReportDataByTime(Date msgDate);
	List<ETXID> selectReportDataIdsOlder(Date endTime);
	void deleteReportDataDetail(ETXID id);
	void insertReportDataLicense (ReportData reportData);
	void deleteReportDataLicense (ETXID id);
	void updateReportDataLicense (ReportData reportData);
	ReportData selectReportDataLicenseByTime(Date msgDate);
	void deleteReportDataLicenseOlder(Date endTime);
	
	ReportData selectSessionEventsStat(@Param("startTime") Date startTime, @Param("endTime") Date endTime);
	List<SessionEvent> selectSessionEventsBySessionTime(@Param("startTime") Date startTime, @Param("endTime") Date endTime);	
	/**
	 * Each of the three stat inserts binds the target report data row's id as reportDataId,
	 * together with the same startTime and endTime names.
	 */
	void insertSessionEventsStatNode(@Param("reportDataId") ETXID id, @Param("startTime") Date startTime, @Param("endTime") Date endTime);
	void insertSessionEventsStatUser(@Param("reportDataId") ETXID id, @Param("startTime") Date startTime, @Param("endTime") Date endTime);
	void insertSessionEventsStatProfile(@Param("reportDataId") ETXID id, @Param("startTime") Date startTime, @Param("endTime") Date endTime);
	
	void deleteRawSessionDataArchive(ETXID id);
	void deleteSessionHistory(ETXID id);
	void deleteSessionSharing(ETXID id);
	void deleteSessionInvite(ETXID id);
	void deleteSessionAccess(ETXID id);
	void deleteSessionAttr(ETXID id);
	
	Date selectOldestData();
	Date selectOldestReportData();
	Date selectLatestReportData();
	Date selectOldestReportDataLicense();
	Date selectLatestReportDataLicense();
	List<ReportDataElement> selectReportNoFilter(ReportQuery query);
	List<ReportDataElement> selectReportLicenseNoFilter(ReportQuery query);
	List<ReportDataElement> selectReportWithFilter(ReportQuery query);
	List<ReportDataElement> selectReportWithGroupFilter(ReportQuery query);
	SessionSummary selectSessionsSummary(ReportQuery query);
	SessionSummary selectSessionsSummaryActive(ReportQuery query);
	TopUser selectSessionsTimeTopUser(ReportQuery query);
	TopUser selectSessionsCountTopUser(@Param("") ReportQuery query);
	List<ReportDataDetail> selectReportDataDetail (ReportQuery query);
	/**
	 * Declared as Integer rather than int, so a missing row or a null column reaches the caller as
	 * null instead of failing the primitive conversion.
	 */
	Integer getReportTotalHours (Query query);
	List<TopUser> getReportTopUsers(Query query);
	int countReportTopUsers (Query query);
	Date getLastReportGenerationTime();
	
}
