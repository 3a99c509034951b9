/*
 * Drives a newly connected node client through an ordered chain of handshake commands until the
 * connection is ready or ends in a Fail, Reconnect or Restart state. init stores the client and
 * builds a singly linked list of HandshakeCommand objects. Which commands it holds depends on the
 * node's registration state, a server setting and the versions of replication peers. The caller
 * calls next() over and over: it returns the current command's query to send, returns null while a
 * reply is pending, and moves on once the reply handler marks the command Success. Outputs of
 * finished commands are merged into one map that later commands read as input, and the static
 * semaphore is shared by every workflow instance to throttle package deployment.
 */
package com.weldero.connectivity.etx.libs.txpm.nio.client;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeConnectionError;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.NodeRegistration;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.utils.ResizeableSemaphore;
import com.weldero.connectivity.etx.ds.Replication;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.install.data.LocalNodePackageItem;
import com.weldero.connectivity.etx.install.data.NodePackageComponentItem;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMQuery;
import com.weldero.connectivity.etx.libs.txpm.nio.INodeClientInternal;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMDbData;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMRegisterReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReportReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMSubscribeEventsReply;
import com.weldero.connectivity.etx.server.ServerMain;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step by step executor which leads a client connection to the ready state. <br>
 * 0. StartSsl <br>
 * If the node is not registered (or registered with another site): ServerRegister <br>
 * Otherwise: <br>
 * 1. ServerAuth3 <br>
 * 2. SetConfig <br>
 * 3. GetNodeReport <br>
 * 4. (DeployPackagePM, DeployPackageScan, DeployPackageAuth if allowed => GetNodeReport) <br>
 * 5. SubscribeEvents <br>
 * 6. LaunchScan <br>
 */

public class TXPMHandshakeWorkflow implements TXPMConstants {

  protected static final Logger logger = LoggerFactory.getLogger(TXPMHandshakeWorkflow.class);
  /**
   * Reads and writes the persisted node record; commands reload it by node id rather than keeping
   * a copy between steps.
   */
  @Inject protected SimpleNodeMapperWrapper nodeMapper;
  protected INodeClientInternal client;
  /** Limits how many nodes are patched at once; no throttling while it has no permits */
  public static ResizeableSemaphore MAXNNODEPATCHINGSEMAPHORE = new ResizeableSemaphore(0);
  /**
   * Collects the output of every successful command. next() hands this same map instance to each
   * command it activates, so a command sees all outputs merged so far, for example dev_mode from
   * GetNodeReport when a deployment step starts.
   */
  private final HashMap workflowResults = new HashMap<String, String>();

  /**
   * The workflow is Ready before the first next() and Running while commands execute. Success,
   * Fail, Reconnect and Restart end the chain, and Done is set only by done().
   */
  public enum State {
    Ready, Running, Success, Fail, Reconnect, Restart, Done;

    /** any error state. Except Success */
    boolean isErrorState() {
      return this == Fail || this == Reconnect || this == Restart;
    }

    /**
     * Ready, Running and Done are not terminal. next() stops handing out queries only for Success
     * and the three error states.
     */
    boolean isTerminalState() {
      return this == Success || isErrorState();
    }
  }

  private State state = State.Ready;
  /** More detailed node state, used while synchronizing and patching */
  private CoreConstants.NodeState substate;
  /**
   * head is the first command appended; current starts there and is moved along the next links
   * only by next().
   */
  private HandshakeCommand head;
  private HandshakeCommand current;
  private String error;
  /**
   * Copied from the failing command by next(), together with error, when the workflow enters an
   * error state.
   */
  private NodeConnectionError connectionError;

  /**
   * One handshake step holding its query, its own state and a link to the following step. A
   * subclass either builds the query in its constructor or overrides getQuery to build it when
   * next() activates it. Such an override may also settle the state at once and return null, so
   * nothing is sent for that step.
   */
  protected abstract class HandshakeCommand {  
    protected TXPMQuery query;
    /**
     * Set by the reply handler through success, fail, reconnect or restart; next() reads it to
     * decide whether to advance or stop.
     */
    State state = State.Ready;
    String error;
    NodeConnectionError connectionError;
    HandshakeCommand next;

    // Commands' input and output parameters from the previous commands.
    HashMap commandOutput = new HashMap<String, String>();
    /**
     * Replaced by next() with the shared workflowResults map when this command becomes current.
     */
    HashMap commandInputParams = new HashMap<String, String>();

    public HashMap getCommandInputParams() {
      return commandInputParams; 
    }

    void setCommandInputParams(HashMap commandInputParams) {
      this.commandInputParams = commandInputParams;
    }

    HashMap getCommandOutput() {
      return commandOutput;
    }

    public void setCommandOutput(HashMap commandOutput) {
      this.commandOutput = commandOutput;
    }

    protected void success() {
      state = State.Success;
    }

    /**
     * Reconnect counts as an error state, so it ends the workflow with this error and
     * connectionError copied up.
     */
    protected void reconnect(NodeConnectionError connectionError, String error) {
      state = State.Reconnect;
      this.error = error;
      this.connectionError = connectionError;
    }

    protected void fail(String error) {
      state = State.Fail;
      this.error = error;
    }

    protected void fail(NodeConnectionError connectionError, String error) {
      state = State.Fail;
      this.error = error;
      this.connectionError = connectionError;
    }

    void restart(NodeConnectionError connectionError, String error) {
      state = State.Restart;
      this.error = error;
      this.connectionError = connectionError;
    }

    protected TXPMQuery getQuery() {
      return query;
    }

    /** Catch possible exception to prevent entire handshake process stop */
    protected abstract class SafeOnReply implements TXPMQuery.IOnReply {

      @Override
      public void onReply(TXPMQuery q, TXPMReply r) {
        try {
          process(q, r);
        }
        catch (Exception e) {
          fail(NodeConnectionError.GeneralError, e.getMessage());
          logger.debug("Handshake step error", e);
        }
      }

      protected abstract void process(TXPMQuery q, TXPMReply r);
    }
  }

  /**
   * Must run before next(). The client has to be set before createCommands, because StartSsl and
   * GetNodeReport build their queries from the client's node in their constructors.
   */
  public TXPMHandshakeWorkflow init(INodeClientInternal client) {
    this.client = client;
    createCommands();
    return this;
  }

  /** Get last command error message may be null */
  public String getError() {
    return error;
  }

  /** Enumeration indicating condition of connection error */
  public NodeConnectionError getConnectionError() {
    return connectionError;
  }

  /**
   * Walks from head to the last command and links the new one there. The first append sets both
   * head and current, so the workflow starts at the first command added.
   */
  protected void addCommand(HandshakeCommand command) {
    if (head == null) {
      head = command;
      current = command;
    }
    else {
      HandshakeCommand tmp = head;
      while (tmp.next != null) {
        tmp = tmp.next;
      }
      tmp.next = command;
    }
  }

  public State getState() {
    return state;
  }

  public CoreConstants.NodeState getSubstate() {
    return substate;
  }

  public void setSubstate(CoreConstants.NodeState substate) {
    this.substate = substate;
  }

  /** Set state to "Done" and clear workflowResults */
  public void done() {
    state = State.Done;
    if ((workflowResults != null) && (workflowResults.size() > 0)) {
      workflowResults.clear();
    }
  }

  /**
   * Get next query to execute. Returns null if the workflow has finished or the current command has not completed yet
   */
  public TXPMQuery next() {
    // Once Success or an error state is reached, every later call returns null.
    if (state.isTerminalState()) return null;
    if (state == State.Ready) {
      state = State.Running;
      // Running is set before getQuery is called so that an override which settles at once, by
      // calling success() or fail() inside getQuery, keeps that result for the next call to act
      // on.
      current.state = State.Running;
      return current.getQuery();
    }

    // Advances only after the step has been marked Success, by its reply handler or by its own
    // getQuery; a step still Running yields null.
    if (current.state == State.Success) {
      // put (enable), make visible the command output to the later commands
      if ((current.getCommandOutput() != null) && (current.getCommandOutput().size() > 0)) {
        // Outputs are merged before moving on, so a key written by two commands keeps the later
        // value.
        workflowResults.putAll(current.getCommandOutput());
      }
      if (current.next != null) {
        current = current.next;
        // put (enable),  make visible this command all results from previous commands
        current.setCommandInputParams(workflowResults);
        // Same order as for the first command: Running first, then getQuery, so a step that
        // finishes inside getQuery is not overwritten. A null return means nothing is sent, and
        // the following call handles the settled state.
        current.state = State.Running;
        return current.getQuery();
      }
      else {
        // The last command succeeded, so the whole workflow is Success and later calls return
        // null.
        state = State.Success;
      }
    }
    else if (current.state.isErrorState()) {
      // The step's error state becomes the workflow state, and its texts become readable through
      // getError and getConnectionError.
      state = current.state;
      error = current.error;
      connectionError = current.connectionError;
    }
    return null;
  }

  /** Begin from SSL. Change encryption type from plain to certificate based */
  protected class StartSsl extends HandshakeCommand {

    public StartSsl() {
      query = QueryType.StartSsl.newInstance(client.getNode());
      query.setOnReply(new SafeOnReply() {
        
        public void process(TXPMQuery q, TXPMReply response) {
          // A timed-out StartSsl reply fails before any SSL handler is attached to the channel.
          if (response.isTimeout()) {
            fail(NodeConnectionError.ResponseTimeout, "TIMEOUT " + client.getNode() + " receiving StartSsl handshake response");
            return;
          }

          // Blocks the reply thread until the handler is in the pipeline. If attaching throws,
          // SafeOnReply turns the exception into a GeneralError failure.
          final Future<Channel> sslFuture = attachSSLEngine();

          // The wait for the TLS handshake runs on the client's executor, so the reply callback
          // returns at once. The step stays Running until this task marks it.
          client.getExecutorService().submit(new Runnable() {
            public void run() {
              try {
                // Waits at most 5 seconds. A TimeoutException, or an ExecutionException from a
                // failed handshake, lands in the catch below and fails the step with
                // SslHandshakeFail.
                sslFuture.get(5, TimeUnit.SECONDS);

                if (sslFuture.isCancelled()) {
                  fail(NodeConnectionError.SslHandshakeFail, "SSL Error. Handshake canceled.");
                }
                else {
                  success();
                }
              }
              catch (Exception err) {
                logger.debug("Max key length allowed by JVM is {}", SecureSslContextFactory.getMaxKeyLen());
                fail(NodeConnectionError.SslHandshakeFail, "SSL Error " + err.getClass().getSimpleName() + " " + (err.getMessage() == null ? "" : err.getMessage()));
                logger.warn("SSL Error", err);
              }
            }
          });
        }
      });
    }

    /** Add, configure and enable ssl engine for netty channel */
    private Future<Channel> attachSSLEngine() {
      // The engine gets the node's host name and port as the peer identity for the session.
      final SSLEngine engine = SecureSslContextFactory.getClientContext().createSSLEngine(client.getNode().getHostname(), client.getNode().getPort());
      engine.setEnabledCipherSuites(SecureSslContextFactory.getCipherSuites());
      engine.setUseClientMode(true); // need client mode

      // A queue of capacity one acts as a hand-off. The overridden handlerAdded puts the context
      // once Netty has installed the handler, and take() waits for it, so handshakeFuture is only
      // returned after installation.
      final ArrayBlockingQueue<ChannelHandlerContext> lock = new ArrayBlockingQueue<ChannelHandlerContext>(1);
      // With startTls set to false, the handler encrypts from the first outbound message on.
      final SslHandler sslHandler = new SslHandler(engine, false) {
        public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
          super.handlerAdded(ctx);
          lock.add(ctx);
        }
      };

      if (client.getConnector() != null) {
        // addFirst places the handler at the head of the pipeline, next to the network, so data
        // written by every other handler passes through TLS.
        client.getConnector().pipeline().addFirst("SSL", sslHandler);
      }
      else {
        throw new RuntimeException("Cannot create SSL channel - channel not available.");
      }

      try {
        // An InterruptedException is swallowed here and execution falls through to the exception
        // below.
        if (lock.take() != null) {
          return sslHandler.handshakeFuture();
        }
      }
      catch (InterruptedException e) {
      }

      throw new RuntimeException("Cannot create SSL channel - handler is not added to the pipeline.");
    }
  }

  /** Create all workflow step commands */
  private void createCommands() {
    // 0
    addCommand(new StartSsl());
    // A node with no registration, or one marked AlreadyRegistered, gets only StartSsl and
    // ServerRegister. A workflow initialized after its registration state becomes Success takes
    // the full branch below.
    if (client.getCoreNode().getRegistrationState() == NodeRegistration.None || client.getCoreNode().getRegistrationState() == NodeRegistration.AlreadyRegistered) {
      addCommand(new ServerRegister());
    }
    else {

      // 1
      addCommand(new ServerAuth3());

      // 2
      addCommand(new SetConfig());

      // 3
      addCommand(new GetNodeReport());

      // Optional. The server setting DeployNodePackages=off can be used to prevent node package deployment (patching)
      if ("off".equalsIgnoreCase(client.getCoreSettings().getUndocFlag(CoreConstants.ServerUndoc.DeployNodePackages))) {
        logger.warn("Node packages deployment is disabled by an optional setting: server.{}=off", CoreConstants.ServerUndoc.DeployNodePackages.toString());
      }
      else {
        // we allow to deploy node package from this server only if it is running at
        // version same or newer than any other server in the replication group.
        boolean deployNodePackages = true;
        // An empty version here turns deployment off, and so does any replication peer with an
        // empty or higher version. For example, with this server at 12.1 and a peer at 12.2,
        // compare returns a value above zero and deployment is skipped.
        VersionNumber myVersion = ServerMain.getInstance().getVersionNumber();
        if (myVersion.isEmpty()) {
          logger.warn("Skipping node package deployment: Invalid version {} detected (DEV build?)", myVersion);
          deployNodePackages = false;
        }
        else if (!EtxCore.get().isStandAlone()) {
          ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
          // A null peer list leaves deployment allowed.
          if (nodes != null) {
            for (BdrNode node: nodes) {
              VersionNumber nodeVersion = VersionNumber.toVersion(node.getVersion());
              if (nodeVersion.isEmpty()) {
                logger.warn("Skipping node package deployment: Detected Invalid version {} with Server {} (DEV build?)", nodeVersion, node.getName());
                deployNodePackages = false;
                break;
              }
              if (nodeVersion.compare(myVersion) > 0) {
                logger.info("Skipping node package deployment: Version {} of Server {} is higher than version {}", nodeVersion, node.getName(), myVersion);
                deployNodePackages = false;
                break;
              }
            }
          }
        }

        // Order is PM, scan, auth, then a second GetNodeReport to refresh stored versions. A
        // successful PM deployment ends the workflow in Reconnect, so the later steps run only
        // when the PM step was skipped.
        if (deployNodePackages) {
          // 4
          addCommand(new DeployPackagePM());

          addCommand(new DeployPackageScan());

          addCommand(new DeployPackageAuth());

          addCommand(new GetNodeReport());
        }
      }

      // 5
      addCommand(new SubscribeEvents(Subscription.XSession));
      // Subscriptions are requested one at a time in the order XSession, Log, NodeHealth.
      addCommand(new SubscribeEvents(Subscription.Log));
      addCommand(new SubscribeEvents(Subscription.NodeHealth));

      // 6
      addCommand(new LaunchScan());
    }
  }

  /**
   * The query is built lazily, when next() activates this step.
   */
  class ServerRegister extends HandshakeCommand {

    @Override
    protected TXPMQuery getQuery() {
      query = QueryType.ServerRegister.newInstance(client.getNode());

      // The query carries the client's site id as its single parameter.
      if (query != null)
        query.params(client.getSiteId());
      else return query;

      query.setOnReply(new SafeOnReply() {

        @Override
        public void process(TXPMQuery q, TXPMReply r) {
          TXPMRegisterReply reply = (TXPMRegisterReply) r;

          switch (r.getReplyCode()) {
            case SUCCESS: {
              // On success, the token and the Success state go both to the database and to the
              // in-memory core node. The step then requests Reconnect instead of continuing the
              // chain.
              Node nodeData = nodeMapper.getRegisteredNode(client.getNode().getId());
              nodeData.setRegistrationToken(reply.getRegistrationToken());
              nodeData.setRegistrationState(NodeRegistration.Success);
              nodeMapper.updateNode(nodeData);

              client.getCoreNode().setRegistrationToken(reply.getRegistrationToken());
              client.getCoreNode().setRegistrationState(NodeRegistration.Success);
              reconnect(NodeConnectionError.RegistrationReconnect, "Reconnect after registration");
              break;
            }
            case ALREADY_REGISTERED: {
              // The token is cleared and the node is disabled in the database before failing with
              // AlreadyRegistered.
              Node nodeData = nodeMapper.getRegisteredNode(client.getNode().getId());
              nodeData.setRegistrationToken("");
              nodeData.setRegistrationState(NodeRegistration.AlreadyRegistered);
              nodeData.setEnabled(false);
              nodeMapper.updateNode(nodeData);

              fail(NodeConnectionError.AlreadyRegistered, "Node already registered with another site");
              break;
            }
            case TIMEOUT:
              fail(NodeConnectionError.ResponseTimeout, "Server registration command timed out");
              break;
            default:
              fail(NodeConnectionError.RegistrationFail, "Server registration command fail" + r.toString());
          }
        }
      });

      return query;
    }
  }

  /**
   * Authenticates with the stored registration token; the query is built when next() activates
   * this step.
   */
  class ServerAuth3 extends HandshakeCommand {

    @Override
    protected TXPMQuery getQuery() {
      query = QueryType.ServerAuth.newInstance(client.getNode());
      // setParameters runs before the null check. A blank token sets query to null and marks the
      // step Fail, so nothing is sent and the next call to next() ends the workflow.
      setParameters();
      if (query != null) {
        query.setOnReply(new SafeOnReply() {
          @Override
          public void process(TXPMQuery q, TXPMReply r) {
            switch (r.getReplyCode()) {
              case SUCCESS:
                success();
                break;
              case TIMEOUT:
                fail(NodeConnectionError.ResponseTimeout, "Server authorization command timed out");
                break;
              case NOT_REGISTERED:
                // The database record is reset first, and then the step ends in Restart with
                // NotRegistered.
                tryReregister();
                restart(NodeConnectionError.NotRegistered, "Node requires re-registration");
                break;
              case INVALID_AUTH_DATA:
                fail(NodeConnectionError.NotAuthorized, "Not authorized " + r.toString());
                break;
              default:
                fail(NodeConnectionError.AuthorizationFail, "Authorization fail " + r.toString());
            }
          }
        });
      }
      return query;
    }

    private void setParameters() {
      String token = client.getCoreNode().getRegistrationToken();
      // A token that is null or only whitespace counts as missing.
      if (token == null || token.trim().length() == 0) {
        query = null;
        fail(NodeConnectionError.NotAuthorized, "Got empty registration token for " + client.getNode());
      }
      else {
        query.params(token, client.getSiteId());
      }
    }
  }

  /**
   * Logs an audit event, then sets the stored registration state to None and clears the security
   * token. A workflow initialized later for this node therefore takes the ServerRegister branch.
   */
  private void tryReregister() {
    CoreFactory.getInstance().audit().logEvent(LogMessage.NODE_UNREGISTERED, client.getNode().getId(), 0L, null);

    Node node = nodeMapper.getRegisteredNode(client.getNode().getId());
    node.setRegistrationState(NodeRegistration.None);
    node.setSecurityToken("");
    nodeMapper.updateNode(node);
  }

  class SetConfig extends HandshakeCommand {

    @Override
    protected TXPMQuery getQuery() {

      // The helper builds the configuration query from the node, the server settings, the node
      // configuration and the stored node details.
      ConfigurationUpdateHelper helper = new ConfigurationUpdateHelper(client.getNode(), client.getCoreSettings(), client.getNodeConfig());
      Node node = nodeMapper.getRegisteredNode(client.getNode().getId());
      helper.setNodeDetail(node);
      // The PM version is captured when the query is built; the reply handler later uses it to
      // choose how errors are logged.
      final String versionPm = node.getPmVersion();
      TXPMQuery query = helper.createQuery();

      query.setOnReply(new SafeOnReply() {

        @Override
        public void process(TXPMQuery q, TXPMReply r) {

          VersionNumber version = VersionNumber.toVersion(versionPm);
          // True when toVersion yields null or the version is below 12.0.4, for example 12.0.3.
          // The value only reaches logResponse and does not change whether the step succeeds.
          boolean ignoreError = version == null || version.compare(VersionNumber.toVersion("12.0.4")) < 0;

          helper.logResponse(r, ignoreError);
          switch (r.getReplyCode()) {
            case SUCCESS:
            // INVALID_DATA is treated like SUCCESS, so a configuration rejected by the node does
            // not stop the handshake.
            case INVALID_DATA:
              success();
              break;

            default:
              fail(NodeConnectionError.ConfigUpdate, "Node configuration command fail reply code "
                + r.getReplyCode());
          }
        }
      });

      return query;
    }
  }

  /**
   * Each instance builds its query in an instance initializer at construction. The chain may hold
   * two instances, each with its own data and change flag.
   */
  class GetNodeReport extends HandshakeCommand {

    private Map<String, String> data;
    private boolean nodeDataUpdated = false;

    {
      query = QueryType.ServerReport.newInstance(client.getNode());
      query.setOnReply(new SafeOnReply() {
        @Override
        public void process(TXPMQuery q, TXPMReply r) {

          if (r.isTimeout()) {
            fail(NodeConnectionError.ResponseTimeout, "TIMEOUT " + client.getNode() + " receiving " + q.getCmd() + " response");
            return;
          }

          Node nodeData = nodeMapper.getRegisteredNode(client.getNode().getId());

          // The node record can be removed while the handshake runs; the step fails without
          // touching the database.
          if (nodeData == null) {
            fail("Node was deleted");
            return;
          }

          TXPMReportReply reply = (TXPMReportReply) r;

          // Only a SUCCESS reply updates fields. For any other code that is not a timeout, the
          // mandatory check below decides using the stored values.
          if (reply.getReplyCode() == ReplyCode.SUCCESS) {
            fillData(reply);
            nodeData.setPlatform(update("platform", nodeData.getPlatform()));
            nodeData.setHomeDir(update("home_dir", nodeData.getHomeDir()));
            client.getNode().setHomeDir(nodeData.getHomeDir());
            nodeData.setPmVersion(update("version_etxpm", nodeData.getPmVersion()));
            nodeData.setAuthVersion(update("version_etxauth", nodeData.getAuthVersion()));
            nodeData.setXstartVersion(update("version_etxstart", nodeData.getXstartVersion()));
            nodeData.setScanVersion(update("version_etxscan", nodeData.getScanVersion()));
            nodeData.setRdpVersion(update("version_etxrdp", nodeData.getRdpVersion()));
            nodeData.setProxyApiLevel(update("proxy_apilevel", nodeData.getProxyApiLevel()));
            nodeData.setPmApiLevel(update("pm_apilevel", nodeData.getPmApiLevel()));

            // Take the registration token reported by the node, if any
            nodeData.setRegistrationToken(update("ConnectionNodeID", client.getCoreNode().getRegistrationToken()));
            // clear security token
            nodeData.setSecurityToken("");

            nodeData.setFeatureWindowsServer(update("feature_windows_server", nodeData.getFeatureWindowsServer()));
            nodeData.setFeatureRemoteApp(update("feature_remote_app", nodeData.getFeatureRemoteApp()));
            nodeData.setFeatureWebAdaptor(update("feature_web_adaptor", nodeData.getFeatureWebAdaptor()));

            // Update the OS name
            nodeData.setFriendlyName(update("os", nodeData.getFriendlyName()));
            client.getNode().setFriendlyName(nodeData.getFriendlyName());

            // dev_mode is exported for the deployment steps; its value is null if the report did
            // not contain it.
            HashMap<String, String> commandResults = new HashMap<String, String>();
            commandResults.put("dev_mode", data.get("dev_mode"));
            setCommandOutput(commandResults);

            // Keep the auth feature flag in line with the reported auth version
            boolean authAvailable = (nodeData.getAuthVersion() != null) && (nodeData.getAuthVersion().length() != 0);
            // True when the flag disagrees with the version. For example, the flag is NotAvailable
            // while version_etxauth is "1.0", so it becomes Disabled; or the flag is Disabled
            // while no auth version is known, so it becomes NotAvailable.
            if (((nodeData.getAuth() == NodeFeature.NotAvailable) == authAvailable)) {
              nodeData.setAuth(authAvailable ? NodeFeature.Disabled : NodeFeature.NotAvailable);
              nodeDataUpdated = true; // DB update will happen below if needed
            }

            // One database write covers every field that update() changed and the auth flag
            // change.
            if (nodeDataUpdated) {
              nodeMapper.updateNode(nodeData);
              logger.debug("Node attributes updated for {}", nodeData.getNameAndPort());
            }
          }

          // Platform and home dir are required
          if (isBlank(nodeData.getPlatform()) || isBlank(nodeData.getHomeDir())) {
            fail("Node platform and nome_dir is mandatory fields");
          }
          else {
            success();
          }
        }
      });
    }

    /**
     * Keys are lowercased, and a row with only one element maps to an empty string. With duplicate
     * keys, the last row wins.
     */
    void fillData(TXPMReportReply reply) {
      data = new HashMap<String, String>();
      for (String[] line: reply.getReportData()) {
        data.put(line[0].toLowerCase(), line.length > 1 ? line[1] : "");
      }
    }

    /**
     * Update string field if value is not null, otherwise leave old value setting refresh status on
     * string change
     */
    private String update(String key, String oldVal) {
      // For example, old platform null and a report containing "Linux": returns "Linux" and sets
      // the change flag. If the key is absent, the old value is kept and the flag is untouched.
      String newVal = data.get(key.toLowerCase());
      if (newVal != null && !newVal.equals(oldVal)) {
        nodeDataUpdated = true;
        return newVal;
      }
      return oldVal;
    }

    private boolean isBlank(String str) {
      return str == null || str.trim().length() == 0;
    }
  }

  private enum Subscription {
    XSession, NodeHealth, Log
  }

  class SubscribeEvents extends HandshakeCommand {

    private final Subscription subscription;

    SubscribeEvents(Subscription subscription) {
      this.subscription = subscription;
    }

    @Override
    protected TXPMQuery getQuery() {
      // The query is rebuilt on each activation, so the start ids reflect what the node adapter
      // has stored at that moment.
      query = QueryType.SubscribeEvent.newInstance(client.getNode());

      switch (subscription) {
        case XSession: {
          // Resumes from the last stored history id, or from NIL when none is stored.
          ETXID lastId = client.getNodeAdapter().getLastXSessionHistoryId();
          if (lastId == null) lastId = ETXID.NIL;
          query.params((byte) 1, lastId, "");
          // XSession and Log wait up to 60 seconds for the reply; NodeHealth keeps the default
          // timeout.
          query.setReplyTimeout(60000L);
          break;
        }
        case Log: {
          ETXID lastLogDataExtId = client.getNodeAdapter().getLastLogDataExtId();
          if (lastLogDataExtId == null) {
            lastLogDataExtId = ETXID.NIL;
          }
          query.params((byte) 3, lastLogDataExtId, "");
          query.setReplyTimeout(60000L);
          break;
        }
        case NodeHealth: {
          query.params((byte) 2, ETXID.NIL, "");
          break;
        }
      }

      // The node shows Synchronizing while the subscription is pending; the substate is cleared
      // after the reply whatever its outcome.
      setSubstate(CoreConstants.NodeState.Synchronizing);
      query.setOnReply(new SafeOnReply() {
        
        public void process(TXPMQuery q, TXPMReply r) {
          if (r.getReplyCode() == ReplyCode.SUCCESS) {
            TXPMSubscribeEventsReply reply = (TXPMSubscribeEventsReply) r;
            // Each returned table is passed to the matching node adapter loader; any other table
            // type is ignored.
            for (TXPMDbData data: reply.getDbData()) {
              switch (data.getTableType()) {
                case xsession:
                  client.getNodeAdapter().initXSessionData(data);
                  break;
                case xsession_history:
                  client.getNodeAdapter().initXSessionHistoryData(data);
                  break;
                case log_data:
                  client.getNodeAdapter().initLogData(data);
                  break;
                case node_health:
                  client.getNodeAdapter().initNodeHealth(data);
                  break;
                default:
              }
            }
            success();
          }
          else fail(NodeConnectionError.EventSubscription, "Event " + subscription + " subscription error, reply " + r.getReplyCode());
          setSubstate(null);
        }
      });

      return query;
    }

  }

  class LaunchScan extends HandshakeCommand {
    @Override
    protected TXPMQuery getQuery() {
      // The helper is obtained from the Guice injector and decides whether the node needs a scan.
      final AppScanHelper helper =
          GuiceInjector.get().getInstance(AppScanHelper.class).init(client.getNode(), client.getNodeConfig());
      // When no scan is required, query stays null and nothing is sent.
      if (helper.isScanRequired()) {
        query = QueryType.ScanLaunch.newInstance(client.getNode()).setReplyTimeout(30000L);
        query.setOnReply(new SafeOnReply() {
          @Override
          public void process(TXPMQuery q, TXPMReply r) {
            try {
              // Failures while storing results are only logged and do not change the workflow
              // state.
              helper.processResult(r);
            }
            catch (Exception e) {
              logger.error("Can't store scan results", e);
            }
          }
        });
      }
      // The step is marked Success before any reply arrives, so the workflow reaches Success on
      // the next call to next() while the scan result is handled later by the reply callback.
      success();
      return query;
    }
  }  

  /**
   * Decides at activation time whether a package must be sent. Each skip case settles the step at
   * once and returns null, so next() moves on without sending anything.
   */
  class DeployPackageCommand extends HandshakeCommand {
    
    TXPMQuery deployPackageQuery(final byte packageType) {
      Node node = nodeMapper.getRegisteredNode(client.getNode().getId());
      if (node == null) {
        fail("Node was deleted");
        return null;
      }
      // dev_mode comes from the output of the earlier GetNodeReport through the shared results
      // map.
      String devMode = (String) getCommandInputParams().get("dev_mode");
      if ("1".equals(devMode)) {
        logger.warn("DevMode: Node packages deployment is disabled by the node");
        success();
        return null;
      }
      // Type 33 is the etxauth package, which is deployed only to Unix-like nodes; other nodes
      // skip it as a success.
      if (packageType == 33 && !node.isUnixLike()) {
        success();
        return null;
      }
      
      String nodePlatform = node.getPlatform();
      String nodePackageVersion = null;
      String pkgType = null;
      switch (packageType) {
        case 32:
          nodePackageVersion = node.getPmVersion();
          pkgType = "etxpm";
          break;
        case 33:
          nodePackageVersion = node.getAuthVersion();
          pkgType = "etxauth";
          break;
        case 34:
          nodePackageVersion = node.getScanVersion();
          pkgType = "etxscan";
      }
      // A type outside 32 to 34, or a node with no stored version for the component, fails the
      // step.
      if (nodePackageVersion == null) {
        fail("Cannot get package version for the node package type: " + packageType);
        return null;
      }

      ActiveRuntimeManager activeRuntimeManager = ActiveRuntimeManager.getInstance();
      // The package is looked up by component name and node platform. If none exists, the step
      // succeeds with a warning.
      LocalNodePackageItem thisPackage = activeRuntimeManager.getLocalNodePackageItemForSpecificComponentPlatform(pkgType, nodePlatform);
      if (thisPackage != null) {
        VersionNumber serversideNodePackageVersionNumber = thisPackage.getVersionNumber();
        VersionNumber nodePackageVersionNumber = NodePackageComponentItem.convertPackageVersionToVersionNumber(nodePackageVersion);
        // Equal versions, or a node already running a newer version, mean there is nothing to
        // deploy.
        if (serversideNodePackageVersionNumber.compareTo(nodePackageVersionNumber) == 0) {
          logger.debug("Node package {} already deployed to node {}", thisPackage.getParentNodePackageComponent().getPackage_id(), node.getHostname());
          success();
          return null;
        }
        else if (serversideNodePackageVersionNumber.compareTo(nodePackageVersionNumber) < 0) {
          logger.debug("Newer version ({}) of Node package {} is installed on node {}", nodePackageVersionNumber, thisPackage.getParentNodePackageComponent().getPackage_id(), node.getHostname());
          success();
          return null;
        }
        else {
          VersionNumber serverMajMin = VersionNumber.toVersion(serversideNodePackageVersionNumber.toString());
          serverMajMin.clearBeta();
          serverMajMin.clearBuild();
          
          VersionNumber nodeMajMin = nodePackageVersionNumber;
          nodeMajMin.clearBeta();
          nodeMajMin.clearBuild(); 
          
          // skip when the node's version is newer than the server's, unless the node's major version is 11 or lower
          if (serverMajMin.isEmpty() || (serverMajMin.compare(nodeMajMin)<0 && nodeMajMin.getMajor()>11)){
            logger.info("Node package {} major version {} is not matched the major version {} on server, ignore the deployment to node {}", 
                thisPackage.getParentNodePackageComponent().getPackage_id(), nodeMajMin.toString(), serverMajMin.toString(), node.getHostname());
            success();
            return null;
          }
          
          boolean permitAcquired = false;
          try {
            // Throttling applies only when the shared semaphore has permits configured. The node
            // shows PatchQueued while acquire() blocks the thread calling next() until a permit is
            // free.
            if (MAXNNODEPATCHINGSEMAPHORE.getMaxPermits() > 0) {
              TXPMHandshakeWorkflow.this.setSubstate(CoreConstants.NodeState.PatchQueued);
              MAXNNODEPATCHINGSEMAPHORE.acquire();
              permitAcquired = true;
            }
            
            setSubstate(CoreConstants.NodeState.Patching);
            // The whole package file is read into memory and sent in a single query.
            byte[] zipbytes = activeRuntimeManager.getLocalFileData(thisPackage);

            //server side node package is of higher version, deploy it to the node device.  
            query = QueryType.DeployNodePackage.newInstance(client.getNode());
            if (query != null)
              query.params(packageType, serversideNodePackageVersionNumber.toString(), zipbytes);
            else {
              // The permit is handed back when no query can be created, since no reply will arrive
              // to release it.
              if (permitAcquired) MAXNNODEPATCHINGSEMAPHORE.release();
              return query;
            }

            query.setOnReply(new SafeOnReply() {
              @Override
              public void process(TXPMQuery q, TXPMReply response) {
                StringBuilder string_result = new StringBuilder();
                if (response.getReplyCode() == ReplyCode.SUCCESS) {
                  logger.info("Node package {} deployed to node {} successfully.", thisPackage.getParentNodePackageComponent()
                      .getPackage_id(), node.getHostname());
                  // A successful etxpm deployment ends in Reconnect with NodeUpgraded because the
                  // node must restart; other packages continue the chain.
                  if (packageType == 32) {
                    logger.info("Node {} requires restart to finish etxpm deployment.",
                        node.getHostname());
                    reconnect(NodeConnectionError.NodeUpgraded, "Reconnect after deploying etxpm");
                  }
                  else {
                    success();
                  }
                  setSubstate(CoreConstants.NodeState.Patched);
                }
                else {
                  switch (response.getReplyCode()) {
                    case INVALID_MESSAGE:
                      string_result.append("Message format is invalid!");
                      break;
                    case SYSTEM_RESOURCE:
                      string_result.append("System Resource unavailable (disk space/memory)");
                      break;
                    case INVALID_REQUEST:
                      string_result.append("Invalid request");
                      break;
                    case DEPLOY_FAILED:
                      string_result.append("Failed");
                      break;
                    case PACKAGE_EXIST:
                      string_result.append("Package already exists");
                      break;
                    default:
                      if (response.isTimeout()) string_result.append("Timeout");
                      else string_result.append("Unknown (").append(response.getReplyCode().toString()).append(")");
                  }
                  logger.warn("Deploying node package {} to node {} failed. Reason: {}.", thisPackage.getParentNodePackageComponent()
                      .getPackage_id(), node.getHostname(), string_result.toString());
                  String error = String.format("Cannot deploy node package %s for %s: %s", 
                      thisPackage.getParentNodePackageComponent().getPackage_id(), node.getHostname(), string_result.toString());
                  // A failed etxpm deployment that did not time out reports NodeNotUpgraded; every
                  // other failure fails without a connection error.
                  if (packageType == 32 && !response.isTimeout()) {
                    fail(NodeConnectionError.NodeNotUpgraded, error);
                  }
                  else {
                    fail(error);
                  }
                  setSubstate(null);
                }

                // The release runs after either outcome whenever throttling is configured.
                if (TXPMHandshakeWorkflow.MAXNNODEPATCHINGSEMAPHORE.getMaxPermits() > 0) {
                  TXPMHandshakeWorkflow.MAXNNODEPATCHINGSEMAPHORE.release();
                }
              }
            });
          }
          catch (Exception e) {
            // Any exception, including an interrupted acquire, clears the substate, frees a permit
            // taken by this call and fails the step with GeneralError.
            logger.error("error", e);
            setSubstate(null);
            if (permitAcquired) MAXNNODEPATCHINGSEMAPHORE.release();
            fail(NodeConnectionError.GeneralError, e.getMessage());
          }
          return query;
        } // package is newer        
      }
      else {
        logger.warn("There is no local node package for {}-{}. Check the {} folder to make sure it is populated properly.",
            pkgType, nodePlatform, "nodepackages");
        success();
        return null;
      }
    }
  }
  
  /**
   * Deploys the etxpm package, type 32, when the server holds a newer copy for the node's
   * platform.
   */
  class DeployPackagePM extends DeployPackageCommand {
    @Override
    protected TXPMQuery getQuery() {
      return deployPackageQuery((byte) 32);
    }
  }

  /**
   * Deploys the etxauth package, type 33, to Unix-like nodes when the server holds a newer copy.
   */
  class DeployPackageAuth extends DeployPackageCommand {
    @Override
    protected TXPMQuery getQuery() {
      return deployPackageQuery((byte) 33);
    }
  }

  /**
   * Deploys the etxscan package, type 34, when the server holds a newer copy for the node's
   * platform.
   */
  class DeployPackageScan extends DeployPackageCommand {
    @Override
    protected TXPMQuery getQuery() {
      return deployPackageQuery((byte) 34);
    }
  }
  
}
