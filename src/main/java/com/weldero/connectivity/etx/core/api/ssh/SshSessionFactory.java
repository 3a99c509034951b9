/*
 * Process-wide registry of open SshSessions, keyed by a freshly generated ETXID. createSession
 * sets the id on the connection before opening and stores the session only after open returns, so
 * a failed open leaves nothing registered. The id is reachable only through the connection object,
 * since createSession returns nothing. closeSession closes and removes a session; unknown ids are
 * ignored.
 */
package com.weldero.connectivity.etx.core.api.ssh;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.TtyCallback;
import com.weldero.connectivity.etx.core.model.TtyConnection;

import java.util.HashMap;
import java.util.Map;

public class SshSessionFactory {
  private static final SshSessionFactory instance = new SshSessionFactory();

  public static SshSessionFactory getInstance() {
    return instance;
  }

  private Map<ETXID, SshSession> sessions = new HashMap<>();

  private SshSessionFactory() {
  }

  public SshSession getSession(ETXID connectionId) {
    return sessions.get(connectionId);
  }

  public void createSession(TtyConnection connection, TtyCallback callback) {
    ETXID connectionId = ETXID.generate();
    SshSession session = new SshSession(connection);
    session.setConnectionId(connectionId);
    session.open(connection, callback);
    sessions.put(connectionId, session);
  }

  public void createSession(TtyConnection connection) {
    createSession(connection, null);
  }


  public void closeSession(ETXID connectionId) {
    SshSession session = sessions.get(connectionId);
    if (session != null) {
      session.close();
      sessions.remove(connectionId);
    }
  }
}
