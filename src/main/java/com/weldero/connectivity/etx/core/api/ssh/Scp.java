/*
 * Copies files to or from a remote host over SCP with password login, using a new SSH client and
 * session for each call. upload and download only choose the direction passed to scp. scp
 * connects, authenticates, checks the session state, converts the ScpOption values into the
 * library's options and runs the transfer. A rejected password or a closed session is raised as an
 * ApiErrors business error.
 */
package com.weldero.connectivity.etx.core.api.ssh;

import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ScpOption;

import java.io.IOException;

import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.ScpClient;

public class Scp {

  public static void upload(
      String login,
      String password,
      String host,
      int port,
      String src,
      String dst,
      ScpOption... options)
      throws IOException, InterruptedException {
    scp(login, password, host, port, true, src, dst, options);
  }

  public static void download(
      String login,
      String password,
      String host,
      int port,
      String src,
      String dst,
      ScpOption... options)
      throws IOException, InterruptedException {
    scp(login, password, host, port, false, src, dst, options);
  }


  private static void scp(
      String login,
      String password,
      String host,
      int port,
      boolean upload,
      String src,
      String dst,
      ScpOption... options)
      throws IOException, InterruptedException {
    SshClient client = SshClient.setUpDefaultClient();
    client.start();
    ClientSession session = null;

    try {
      // await() blocks until the connect future completes, so getSession is only read after the
      // connection attempt has finished.
      session = client.connect(login, host, port).await().getSession();
      session.addPasswordIdentity(password);
      session.auth();
      // wait for closed (2), waiting for auth (4) or authenticated (8)
      int ret = session.waitFor(14, 0L);

      // Bit 4 still set means the server did not accept the password; because this check comes
      // first, a state with both bits set is reported as an auth failure.
      if ((ret & 4) != 0) {
        throw ApiErrors.SshAuthFailed.throwBusiness();
      }
      if ((ret & 2) != 0) {
        throw ApiErrors.SshSessionClosed.throwBusiness();
      }

      ScpClient scp = session.createScpClient();
      // With no options given, the transfer gets an empty flag array.
      ScpClient.Option[] scpOptions = {};
      if (options.length > 0) {
        // Options map one to one by index, so duplicates passed by the caller are kept as given.
        scpOptions = new ScpClient.Option[options.length];
        for (int i = 0; i < options.length; i++) {
          ScpOption o = options[i];
          switch (o) {
            case Recursive:
              scpOptions[i] = ScpClient.Option.Recursive;
              break;
            case PreserveAttributes:
              scpOptions[i] = ScpClient.Option.PreserveAttributes;
              break;
            case TargetIsDirectory:
              scpOptions[i] = ScpClient.Option.TargetIsDirectory;
              break;
          }
        }
      }

      if (upload) {
        scp.upload(src, dst, scpOptions);
      } else {
        scp.download(src, dst, scpOptions);
      }
    } finally {
      // Runs on every path, including a failed auth or a failed transfer; close(true) closes the
      // session at once, and the client started above is always stopped.
      if (session != null) {
        session.close(true);
      }
      client.stop();
    }
  }

}
