/*
 * Adds a service layer over LogMapper. Load and count calls first turn the query's objectType
 * filter into a list of object ids stored on the query; loads then fill each event's meta message
 * from a locale resource bundle. Inserts stamp the server id and encode parameters before the row
 * is written, while delete calls go straight to the mapper with no filter processing.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.LogEvent;
import com.weldero.connectivity.etx.core.model.LogObjectType;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.server.ServerMain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMapperWrapper {
  protected Logger logger = LoggerFactory.getLogger(LogMapperWrapper.class);
  @Inject
  private LogMapper logMapper;
  /**
   * Fetched from ServerMain on the first insert and reused for every later one.
   */
  private String serverID = null;

  /**
   * Mutates the query: a known objectType with at least one id sets its temp table. An empty
   * filter, an unknown type name or an empty id list leaves the query as it is, and any exception
   * is swallowed.
   */
  private void processSearchFilter(Query q) {
    try {
      String objectType = q.getFilter("objectType");
      if (!StringUtils.isEmpty(objectType)) {
        LogObjectType type = LogObjectType.valueOf(objectType);
        ArrayList<Integer> objIds = type.getObjectIds();
        if (objIds != null && objIds.size() > 0) {
          q.setTempTable(objIds);
        }
      }
    } catch (Exception e) {

    }
  }

  private List<LogEvent> populateLogEventMessages(String lang, List<LogEvent> logEvents) {
    if (logEvents != null) {
      // A missing language falls back to English; the bundle is looked up on each call.
      if (lang == null) {
        lang = "en";
      }
      Locale locale = new Locale(lang);
      ResourceBundle resourceBundle = EtxCore.getResourceBundle(locale, CoreConstants.ResourceType.logMetas);
      if (resourceBundle == null) {
        logger.error("no resouce bundle for logMetas locale {}", locale);
      }

      // Keys each lookup by the event's numeric message id as a string. A missing key or a missing
      // bundle throws inside the loop, which leaves that event's meta message unset without
      // stopping the rest.
      for (LogEvent logEvent : logEvents) {
        try {
          logEvent.setMetaMessage(resourceBundle.getString(String.valueOf(logEvent
              .getMessageId())));
        } catch (Exception e) {
          // do nothing.
        }
      }
    }
    return logEvents;
  }

  public List<LogEvent> loadLogEvents(Query query) {
    processSearchFilter(query);
    List<LogEvent> logEvents = logMapper.loadLogEvents(query);
    return populateLogEventMessages(query.getLang(), logEvents);
  }

  public List<LogEvent> loadLogEventsBatch(Query query) {
    processSearchFilter(query);
    List<LogEvent> logEvents = logMapper.loadLogEventsBatch(query);
    return populateLogEventMessages(query.getLang(), logEvents);
  }

  public int countLogEvents(Query query) {
    processSearchFilter(query);
    return logMapper.countLogEvents(query);
  }

  public int insertLogEvent(LogEvent event) {
    logger.debug("LOG {}", event);
    if (serverID == null) {
      serverID = ServerMain.getInstance().getServerID();
    }
    event.setServerId(serverID);
    event.encodeParamStr();
    return logMapper.insertLogEvent(event);
  }

  public int deleteServerLogEvents(Query q) {
    return logMapper.deleteServerLogEvents(q);
  }

  public int deleteNodeLogEvents(Query q) {
    return logMapper.deleteNodeLogEvents(q);
  }

  public int deleteAllLogEventsOlder(Date endTime, boolean deleteServerLog) {
    return logMapper.deleteAllLogEventsOlder(endTime, deleteServerLog);
  }
  
  public int updateLogEventParamStr(String oldParamStr, String newParamStr) {
      // Updates source 1, then source 2, with the same strings and sums the counts, so 3 server
      // rows and 2 node rows return 5.
      int server = logMapper.updateLogEventParamStr(1, oldParamStr, newParamStr);
      int node = logMapper.updateLogEventParamStr(2, oldParamStr, newParamStr);
      return server + node;
  }

}
