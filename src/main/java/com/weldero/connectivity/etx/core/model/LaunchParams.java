package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * Choices made by the caller of a launch: the selected node, node group or session to reuse,
 * the client type, a command macro, and whether candidate targets are to be listed instead.
 */
public class LaunchParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean askForTargets;
    private ETXID selectedNodeId;
    private ETXID selectedNodeGroupId;
    private ETXID selectedXsessionId;
    private boolean userSpecifiedNodeId;
    private boolean userSpecifiedNodeGroupId;
    private boolean userSpecifiedSessionId;
    private boolean userSpecifiedNewWorkflow;
    private boolean newWorkflowDashboard;
    private boolean verifySelectedTarget;
    private CoreConstants.ClientType clientType;
    private String commandMacro;

    /**
     * A real session is selected; the pseudo id that asks for a session list does not count.
     */
    public boolean isSelectedSession() {
        return selectedXsessionId != null && !CoreConstants.PSEUDO_SELECT_SESSION_XSESSION_ID.equals(selectedXsessionId);
    }

    /**
     * The caller named the session to launch into.
     */
    public boolean isLaunchSelected() {
        return userSpecifiedSessionId && isSelectedSession();
    }

    /**
     * With "user" reuse and no session chosen yet, the user is offered the reusable sessions.
     */
    public boolean isSelectSession(String reuse) {
        return "user".equals(reuse) && !isSelectedSession();
    }

    /**
     * Only "auto" and "user" reuse look for a running session.
     */
    public boolean isLaunchNew(String reuse) {
        return !"auto".equals(reuse) && !"user".equals(reuse);
    }

    /**
     * A node (for node targets) or a node group (for group targets) has already been chosen.
     */
    public boolean isSelectedTarget(TargetNode.Type type) {
        if (type == TargetNode.Type.Group || type == TargetNode.Type.AnyGroup) {
            return selectedNodeGroupId != null;
        }
        return selectedNodeId != null;
    }

    /**
     * Reuse is tried unless the profile never reuses, or the user, asked for a target, picked a
     * node or group rather than a session: that asks for a new session there.
     */
    public boolean isForReuse(String reuse, TargetNode.Type type, int promptSelectNode) {
        if (isLaunchNew(reuse)) {
            return false;
        }
        return !(promptSelectNode > 0 && isSelectedTarget(type) && !isSelectedSession());
    }

    public boolean isAskForTargets() {
        return askForTargets;
    }

    public void setAskForTargets(boolean askForTargets) {
        this.askForTargets = askForTargets;
    }

    public ETXID getSelectedNodeId() {
        return selectedNodeId;
    }

    public void setSelectedNodeId(ETXID selectedNodeId) {
        this.selectedNodeId = selectedNodeId;
    }

    public ETXID getSelectedNodeGroupId() {
        return selectedNodeGroupId;
    }

    public void setSelectedNodeGroupId(ETXID selectedNodeGroupId) {
        this.selectedNodeGroupId = selectedNodeGroupId;
    }

    public ETXID getSelectedXsessionId() {
        return selectedXsessionId;
    }

    public void setSelectedXsessionId(ETXID selectedXsessionId) {
        this.selectedXsessionId = selectedXsessionId;
    }

    public void setUserSpecifiedNodeId(boolean userSpecifiedNodeId) {
        this.userSpecifiedNodeId = userSpecifiedNodeId;
    }

    public void setUserSpecifiedNodeGroupId(boolean userSpecifiedNodeGroupId) {
        this.userSpecifiedNodeGroupId = userSpecifiedNodeGroupId;
    }

    public boolean isUserSpecifiedSessionId() {
        return userSpecifiedSessionId;
    }

    public void setUserSpecifiedSessionId(boolean userSpecifiedSessionId) {
        this.userSpecifiedSessionId = userSpecifiedSessionId;
    }

    public void setUserSpecifiedNewWorkflow(boolean userSpecifiedNewWorkflow) {
        this.userSpecifiedNewWorkflow = userSpecifiedNewWorkflow;
    }

    public void setNewWorkflowDashboard(boolean newWorkflowDashboard) {
        this.newWorkflowDashboard = newWorkflowDashboard;
    }

    public boolean isVerifySelectedTarget() {
        return verifySelectedTarget;
    }

    public void setVerifySelectedTarget(boolean verifySelectedTarget) {
        this.verifySelectedTarget = verifySelectedTarget;
    }

    public CoreConstants.ClientType getClientType() {
        return clientType;
    }

    public void setClientType(CoreConstants.ClientType clientType) {
        this.clientType = clientType;
    }

    public String getCommandMacro() {
        return commandMacro;
    }

    public void setCommandMacro(String commandMacro) {
        this.commandMacro = commandMacro;
    }
}
