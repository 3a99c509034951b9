/*
 * MyBatis mapper whose methods bind to SQL statements by name; firstN reaches the SQL under that
 * name, and the int results carry affected row counts.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.events.CoreDurableEvent;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface EventsMapper {

    List<CoreDurableEvent> getUnprocessedEvents(@Param("firstN") int firstN);    
    int addCoreEvent(CoreDurableEvent event);
    int markEventProcessed(String eventId);
    
}
