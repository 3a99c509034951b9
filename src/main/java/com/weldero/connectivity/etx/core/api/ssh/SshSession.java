/*
 * Holds one interactive SSH shell for a TtyConnection and copies its output into a Tty screen
 * buffer that clients poll or receive through a callback. open logs in with a password, checks the
 * auth result and sizes the pseudo-terminal. It also routes both stdout and stderr through Filter.
 * command types input into the shell. Each Filter flush appends the cleaned text to tty, publishes
 * a user event and hands the callback the lines changed by that flush. close releases the session
 * and client and can be called again safely.
 */
package com.weldero.connectivity.etx.core.api.ssh;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.TtyCallback;
import com.weldero.connectivity.etx.core.model.TtyConnection;
import com.weldero.connectivity.etx.core.model.TtyData;

import java.io.ByteArrayOutputStream;

import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshSession {
  private static Logger logger = LoggerFactory.getLogger(SshSession.class);

  private SshClient client;
  private ClientSession session;
  private ChannelShell channel;


  // session specific
  private TtyConnection connection;
  private Tty tty;
  private TtyCallback callback;

  public SshSession(TtyConnection connection) {
    this.connection = connection;
  }

  public void setConnectionId(ETXID connectionId) {
    connection.setConnectionId(connectionId);
  }

  /**
   * The connection argument supplies login details and the pty size; the connection field set in
   * the constructor is the one Filter and getUpdate use.
   */
  public void open(TtyConnection connection, TtyCallback callback) {
    this.callback = callback;

    client = SshClient.setUpDefaultClient();
    client.start();
    try {
      session = client.connect(connection.getLogin(), connection.getHost(), connection.getPort()).await().getSession();
      session.addPasswordIdentity(connection.getPassword());
      session.auth();

      // wait for closed (2), waiting for auth (4) or authenticated (8)
      int ret = session.waitFor(14, 0L);

      if ((ret & 4) != 0) {
        throw ApiErrors.SshAuthFailed.throwBusiness();
      }
      if ((ret & 2) != 0) {
        throw ApiErrors.SshSessionClosed.throwBusiness();
      }

      channel = (ChannelShell) session.createChannel("shell");
      // A positive column count is applied to the pty. Otherwise the channel default is kept and
      // copied back, so Tty below always gets the size the pty uses; lines work the same way.
      if (connection.getColumns() > 0) {
        channel.setPtyColumns(connection.getColumns());
      } else {
        connection.setColumns(channel.getPtyColumns());
      }
      if (connection.getLines() > 0) {
        channel.setPtyLines(connection.getLines());
      } else {
        connection.setLines(channel.getPtyLines());
      }
      tty = new Tty(connection.getColumns(), connection.getLines());
      channel.setOut(new Filter());
      channel.setErr(new Filter());
      // Blocks until the channel is open, so command can write as soon as open returns.
      channel.open().await();

      logger.debug("SSH connection to host {} opened. Internal id={}", connection.getHost(), connection.getConnectionId());
    } catch (Exception e) {
      // Releases whatever was started. Errors that rethrowBusinessApiError does not rethrow end as
      // SshGeneral.
      close();
      ApiErrors.rethrowBusinessApiError(e);
      throw ApiErrors.SshGeneral.throwBusiness();
    }
  }

  public TtyConnection getConnection() {
    return connection;
  }

  /**
   * Input is sent as given, without an added line end, in the platform default charset.
   */
  public void command(String input) {
    try {
      channel.getInvertedIn().write(input.getBytes());
      channel.getInvertedIn().flush();
    } catch (Exception e) {
      throw ApiErrors.SshGeneral.throwBusiness(e);
    }
  }

  /**
   * Returns the lines changed after lastUpdateId and records the newest id on the connection for
   * the next poll.
   */
  public TtyData getUpdate(long lastUpdateId) {
    TtyData data = tty.getData(lastUpdateId);
    connection.setUpdateId(data.getUpdateId());
    return data;
  }

  public void close() {
    try {
      if (session != null) {
        session.close(true);
        session = null;
      }
      if (client != null) {
        client.stop();
        client = null;
      }
      if(connection != null) {
        logger.debug("SSH connection to host {} closed. Internal id={}", connection.getHost(), connection.getConnectionId());
      }
    } catch (Exception e) {
    }
  }


  private class Filter extends AnsiTtyFilter {

    @Override
    protected void doFlush() {
      ByteArrayOutputStream baos = (ByteArrayOutputStream)this.out;
      String str = baos.toString();
      baos.reset();
      if (str != null && str.length() > 0) {
        // The id is read before the write, so getData returns exactly the lines this write
        // touched. For example, with id 5 the write makes 6, and getData(5) returns the lines
        // stamped 6.
        long lastUpdateId = tty.getUpdateId();
        tty.write(str);
        // The event is only published when the connection is bound to a user session; it carries
        // the connection id.
        if (connection.getUserSessionId() != null) {
          CoreFactory.getInstance().coreEventsService().publishEvent("/user/" + connection.getUserSessionId(),
            new CoreUserEvent(EventType.SshSessionUpdate, connection.getConnectionId()));
        }
        if (callback != null) {
          callback.onUpdate(tty.getData(lastUpdateId));
        }
      }
    }
  }
}
