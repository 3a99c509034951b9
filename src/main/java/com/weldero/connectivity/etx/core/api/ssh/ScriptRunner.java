/*
 * Runs a line-based script of upload, download and ssh commands against one SSH host, using the
 * given credentials and substituting ${key} placeholders from a map. Each call to runFile or
 * runScript resets the shared state through init, starts a fresh client, and returns the
 * accumulated text log. run joins lines ending in a backslash and dispatches each completed
 * command. Every command opens and closes its own authenticated session through openClientSession.
 * Shell output streams back through Filter instances into the same log buffer as the runner's own
 * messages.
 */
package com.weldero.connectivity.etx.core.api.ssh;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.sshd.ClientSession;
import org.apache.sshd.SshClient;
import org.apache.sshd.client.ScpClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptRunner {
  private static Logger logger = LoggerFactory.getLogger(ScriptRunner.class);
  private static final String NOP = "#";
  private static final String CONTINUE = "\\";
  private static final String UPLOAD = "upload";
  private static final String DOWNLOAD = "download";
  private static final String SSH = "ssh";
  private static final String PARAM_OPEN = "${";
  private static final String PARAM_CLOSE = "}";
  private static final String EOL = "\n";
  private static final String EXIT = "exit\n";

  private static final String OPTIONS_PREFIX = "-";
  private static final char RECURSIVE = 'r';
  private static final char PRESERVE_ATTRIBUTES = 'p';
  private static final char TARGET_IS_DIRECTORY = 'd';


  private String login;
  private String password;
  private String host;
  private int port;
  private Map<String, String> parameters;

  private SshClient client;
  private int lineNo;
  private StringBuilder result;

  public ScriptRunner() {

  }

  /**
   * text is a file path here; the file is read as UTF-8, and any leading byte order mark is
   * skipped.
   */
  public String runFile(
      String login,
      String password,
      String host,
      int port,
      Map<String, String> parameters,
      String text) {
    init(login, password, host, port, parameters);
    InputStream is = null;
    try {
      is = new BOMInputStream(new FileInputStream(text));
      run(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
    } catch (Exception e) {
      writeLog(e.getMessage());
      // If opening the file fails, run is never reached to stop the client, so it is stopped here.
      close();
    } finally {
      close(is);
    }

    return getLog();
  }

  public String runScript(
      String login,
      String password,
      String host,
      int port,
      Map<String, String> parameters,
      String text) {
    // The script text itself is run from memory, and the log is returned once run has stopped the
    // client.
    init(login, password, host, port, parameters);
    run(new BufferedReader(new StringReader(text)));
    return getLog();
  }

  private void init(
      String login,
      String password,
      String host,
      int port,
      Map<String, String> parameters) {
    this.login = login;
    this.password = password;
    this.host = host;
    this.port = port;
    this.parameters = parameters;
    lineNo = 0;
    result = new StringBuilder();
    // A new client is created and started on every run; close stops it once the run ends.
    client = SshClient.setUpDefaultClient();
    client.start();
  }

  private void run(BufferedReader br) {
    // fferror records how far the loop got and is logged with any exception to locate the failure.
    String fferror = "0";
    try {
      String line, lineToRun = null;
      while ((line = br.readLine()) != null) {
        fferror = "1";
        lineNo++;
        // Only lines whose first character is '#' count as comments; an indented '#' line is
        // treated as a command.
        if (line.startsWith(NOP) || line.trim().length() == 0) { //comments
          fferror = "2";
          continue;
        } else if (line.trim().endsWith(CONTINUE)) {
          fferror = "3";
          if (lineToRun == null) {
            fferror = "4";
            lineToRun = line.substring(0, line.lastIndexOf(CONTINUE));
          } else {
            fferror = "5";
            lineToRun += line.substring(0, line.lastIndexOf(CONTINUE));
          }
        } else {
          fferror = "6";
          if (lineToRun == null) {
            fferror = "7";
            lineToRun = line;
          } else {
            fferror = "8";
            lineToRun += line;
          }

          String trimmed = lineToRun.trim();
          // execute
          fferror = "9";
          // Commands are matched by prefix on the trimmed text, so "uploads" would also be taken
          // as upload.
          if (trimmed.startsWith(UPLOAD)) {
            fferror = "10";
            scp(lineToRun, true);
          } else if (trimmed.startsWith(DOWNLOAD)) {
            fferror = "11";
            scp(lineToRun, false);
          } else if (trimmed.startsWith(SSH)) {
            fferror = "12";
            ssh(lineToRun);
          } else {
            fferror = "13";
            writeLog("Unknown command : " + lineToRun);
          }

          fferror = "14"; //finished
          lineToRun = null;
        }
      }
    } catch (Exception e) {
      logger.error(fferror, e);
      writeLog(e.getMessage());
    } finally {
      close(br);
      close();
    }
  }

  /**
   * Splits the text after the command word on runs of spaces, then replaces each ${key} in every
   * token with its map value by plain text substitution. For example, "upload -r ${src} /tmp" with
   * src=a gives ["-r", "a", "/tmp"].
   */
  private String[] getParameters(String line, String cmd) {
    String paramLine = line.substring(cmd.length()).trim();

    String[] params = paramLine.split(" +");
    if (parameters != null && parameters.size() > 0) {
      for (int i = 0; i < params.length; i++) {
        for (Map.Entry<String, String> value : parameters.entrySet()) {
          params[i] = params[i].replace(PARAM_OPEN + value.getKey() + PARAM_CLOSE, value.getValue());
        }
      }
    }
    return params;
  }


  private void scp(String line, boolean upload) throws InterruptedException, IOException {
    String[] params = getParameters(line, upload ? UPLOAD : DOWNLOAD);

    if (params.length < 2) {
      throw new RuntimeException("Wrong parameters number");
    }

    List<ScpClient.Option> opt = new LinkedList<>();

    int offset = 0;
    // Options are read only when there are three or more tokens; with exactly two, a leading "-r"
    // is taken as the source path. Any tokens after the destination are ignored.
    if (params.length > 2 && params[0].startsWith(OPTIONS_PREFIX)) {
      if (params[0].indexOf(RECURSIVE) >= 0) {
        opt.add(ScpClient.Option.Recursive);
      }
      if (params[0].indexOf(PRESERVE_ATTRIBUTES) >= 0) {
        opt.add(ScpClient.Option.PreserveAttributes);
      }
      if (params[0].indexOf(TARGET_IS_DIRECTORY) >= 0) {
        opt.add(ScpClient.Option.TargetIsDirectory);
      }
      offset = 1;
    }

    ScpClient.Option[] scpOptions = opt.toArray(new ScpClient.Option[opt.size()]);

    String src = params[offset];
    String dst = params[offset + 1];

    ClientSession session = null;

    try {
      session = openClientSession();
      ScpClient scp = session.createScpClient();

      if (upload) {
        scp.upload(src, dst, scpOptions);
      } else {
        scp.download(src, dst, scpOptions);
      }
      // The command is logged without a line prefix only after the transfer succeeds.
      writeLog(line + EOL, false);
    } finally {
      if (session != null) {
        // The session is closed even when the transfer throws, so each scp command leaves no open
        // session.
        session.close(true);
      }
    }
  }

  private ClientSession openClientSession() throws InterruptedException, IOException {
    ClientSession session = client.connect(login, host, port).await().getSession();
    session.addPasswordIdentity(password);
    session.auth();
    // wait for closed (2), waiting for auth (4) or authenticated (8)
    int ret = session.waitFor(14, 0L);

    // If the returned state still shows waiting for auth, the password was rejected; that case is
    // checked before the closed flag.
    if ((ret & 4) != 0) {
      throw new RuntimeException("authentication failed");
    }
    if ((ret & 2) != 0) {
      throw new RuntimeException("ssh session closed");
    }
    return session;
  }

  private void ssh(String line) throws InterruptedException, IOException {
    // Placeholders are replaced in the whole argument string here, not per token, so spaces inside
    // values are kept.
    String param = line.substring(SSH.length()).trim();
    if (param.length() == 0) {
      throw new RuntimeException("Parameter(s) missed");
    }
    if (parameters != null && parameters.size() > 0) {
      for (Map.Entry<String, String> value : parameters.entrySet()) {
        param = param.replace(PARAM_OPEN + value.getKey() + PARAM_CLOSE, value.getValue());
      }
    }

    ClientSession session = null;
    // The command is logged before connecting, so it appears even if the connection or
    // authentication fails.
    writeLog(line + EOL, false);
    try {
      session = openClientSession();

      ChannelShell channel = (ChannelShell) session.createChannel("shell");
      // Both stdout and stderr go through Filter, so escape sequences are stripped and the text
      // lands in the log on each flush.
      channel.setOut(new Filter());
      channel.setErr(new Filter());
      channel.open();

      // wait until the channel is opened (128)
      channel.waitFor(128, 0L);
      // The command and then exit are written to the shell's input, so the shell ends and the
      // channel closes after running it. getBytes uses the platform default charset.
      channel.getInvertedIn().write((param + EOL).getBytes());
      channel.getInvertedIn().write(EXIT.getBytes());
      channel.getInvertedIn().flush();

      // wait until the channel is closed (2)
      channel.waitFor(2, 0L);
    } finally {
      if (session != null) {
        session.close(true);
      }
    }
  }

  private void close() {
    client.stop();
  }

  /**
   * Close failures are ignored so that cleanup in finally blocks cannot hide the original error.
   */
  private void close(Closeable resource) {
    try {
      if (resource != null) {
        resource.close();
      }
    } catch (Exception e) {
    }
  }

  private void writeLog(String log) {
    writeLog(log, true);
  }

  /**
   * Synchronized because the shell's output filters append to the same buffer as the runner. The
   * "Line n: " prefix is added only when asked and once a line has been read.
   */
  private void writeLog(String log, boolean lineNo) {
    synchronized (this) {
      if (lineNo && this.lineNo != 0) {
        result.append("Line ").append(this.lineNo).append(": ");
      }
      result.append(log);
    }
  }

  private String getLog() {
    return result.toString();
  }


  private class Filter extends AnsiTtyFilter {

    @Override
    protected void doFlush() {
      // Takes all bytes gathered since the last flush and resets the buffer, so each flush appends
      // only new output to the log.
      ByteArrayOutputStream baos = (ByteArrayOutputStream)this.out;
      String str = baos.toString();
      baos.reset();
      if (str != null && str.length() > 0) {
        writeLog(str, false);
      }
    }
  }
}
