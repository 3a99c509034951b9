/*
 * MyBatis mapper for log events. Query objects are passed whole so the SQL reads their properties,
 * while @Param exposes scalar arguments such as endTime and source; LogMapperWrapper sets source
 * to 1 or 2.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.LogEvent;
import com.weldero.connectivity.etx.core.model.Query;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface LogMapper {
  List<LogEvent> loadLogEvents(Query q);
  List<LogEvent> loadLogEventsBatch(Query q);
  int countLogEvents(Query q);
  int insertLogEvent(LogEvent event);
  int deleteServerLogEvents(Query q);
  int deleteNodeLogEvents(Query q);
  int deleteAllLogEventsOlder(@Param("endTime") Date endTime, @Param("deleteServerLog") boolean deleteServerLog);
  int updateLogEventParamStr(@Param("source") int source, @Param("oldParamStr") String oldParamStr, @Param("newParamStr")String newParamStr);
}
