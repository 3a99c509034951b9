/*
 * Maps each kind of protocol query to its command class and builds query objects from it by
 * reflection. When the enum is initialised, each constant looks up that class's public constructor
 * taking (TXPMService, QueryType, SimpleNode). Later, newInstance calls that constructor with the
 * instance returned by TXPMService.getInstance(), the constant itself and the node the caller
 * gives. A class without such a constructor leaves its constant unable to build queries, and
 * newInstance then returns null instead of throwing.
 */
package com.weldero.connectivity.etx.libs.txpm;

import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMAuthLaunch;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMChangeSettings;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMDeployNodePackage;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMDeployPackage;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMGetDirectoryList;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMGetFile;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMGetScreenshot;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMJoinConfirm;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMLaunchXApp;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMLaunchXStart;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMNOP;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMProxyAddToken;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMRegister;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMScanLaunch;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMSendAuthData;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMSendMessage;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMServerAuth;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMServerControl;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMServerReport;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMServerSetConfig;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMShareControl;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMStartSsl;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMSubscribeEvents;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMSuspend;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMTerminate;
import com.weldero.connectivity.etx.libs.txpm.commands.TXPMUndeployPackage;

import java.lang.reflect.Constructor;

public enum QueryType
{
    Nop (TXPMNOP.class),
    ServerRegister(TXPMRegister.class),
    ServerAuth(TXPMServerAuth.class),
    ServerControl(TXPMServerControl.class),
    ServerSetConfig(TXPMServerSetConfig.class),
    Authenticate (TXPMAuthLaunch.class),
    SendAuthData (TXPMSendAuthData.class),
    LaunchXApp (TXPMLaunchXApp.class),
    Terminate (TXPMTerminate.class),
    LaunchXStart (TXPMLaunchXStart.class),
    GetScreenshot(TXPMGetScreenshot.class),
    Suspend(TXPMSuspend.class),
    ProxyAddToken(TXPMProxyAddToken.class),
    ChangeSettings(TXPMChangeSettings.class),
    ShareControl(TXPMShareControl.class),
    JoinConfirm(TXPMJoinConfirm.class),
    DeployPackage(TXPMDeployPackage.class),
    DeployNodePackage(TXPMDeployNodePackage.class),
    UndeployPackage(TXPMUndeployPackage.class),
    GetDirectoryList(TXPMGetDirectoryList.class),
    GetFile(TXPMGetFile.class),
    SendMessage(TXPMSendMessage.class),
    StartSsl(TXPMStartSsl.class),
    ServerReport(TXPMServerReport.class),
    ScanLaunch(TXPMScanLaunch.class),
    SubscribeEvent(TXPMSubscribeEvents.class);

    /**
     * Resolved once per constant in the enum constructor; null when no class was given or no
     * matching public constructor exists.
     */
    private Constructor<? extends TXPMQuery> init;

    /**
     * The null check lets a constant carry no class, but every constant declared here passes one.
     */
    QueryType(Class<? extends TXPMQuery> clazz) {
        if (clazz != null) {
            init = asConstructor(clazz);
        }
    }

    /**
     * Returns null for a constant without a constructor. Any reflective failure, including an
     * exception thrown inside the command's own constructor, is rethrown as an unchecked
     * RuntimeException whose message holds only the exception's text, with no cause attached.
     */
    public TXPMQuery newInstance(SimpleNode node) {
        try {
            return (init == null) ? null : init.newInstance(TXPMService.getInstance(), this, node);
        }
        catch (Exception ex) {
            throw new RuntimeException("Cannot create query:" + ex);
        }
    }

    /**
     * getConstructor finds only public constructors, so a non-public constructor with the right
     * parameters also yields null. Only NoSuchMethodException is caught here, so any other
     * reflection error escapes and fails initialisation of the whole enum.
     */
    private <T extends TXPMQuery> Constructor<T> asConstructor(Class<T> clazz) {
        try {
            return clazz.getConstructor(TXPMService.class, QueryType.class, SimpleNode.class);
        }
        catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
