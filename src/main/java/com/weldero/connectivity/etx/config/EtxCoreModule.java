/*
 * Binds each core API interface to its implementation class and attaches two method interceptors.
 * An instance with the access check and audit logging is only produced when Guice constructs the
 * object. Some implementations are bound under two interfaces. Because those bindings are linked,
 * only implementations given singleton scope here are shared between the interfaces. The others
 * get a new instance at each injection.
 */
package com.weldero.connectivity.etx.config;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.matcher.Matcher;
import com.google.inject.matcher.Matchers;
import com.weldero.connectivity.etx.core.CoreEventsServiceImpl;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.AdminApi;
import com.weldero.connectivity.etx.core.api.AdminApiImpl;
import com.weldero.connectivity.etx.core.api.AppDiscoveryApi;
import com.weldero.connectivity.etx.core.api.AppDiscoveryApiImpl;
import com.weldero.connectivity.etx.core.api.AuditApi;
import com.weldero.connectivity.etx.core.api.AuditApiImpl;
import com.weldero.connectivity.etx.core.api.AuthenticateApi;
import com.weldero.connectivity.etx.core.api.AuthenticateApiImpl;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.api.CoreInstallApi;
import com.weldero.connectivity.etx.core.api.CoreMessagesApi;
import com.weldero.connectivity.etx.core.api.CoreNodesApi;
import com.weldero.connectivity.etx.core.api.CoreXAppProfileApi;
import com.weldero.connectivity.etx.core.api.CoreXSessionApi;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.api.FileDepotApi;
import com.weldero.connectivity.etx.core.api.FileDepotApiImpl;
import com.weldero.connectivity.etx.core.api.GroupsApi;
import com.weldero.connectivity.etx.core.api.GroupsApiImpl;
import com.weldero.connectivity.etx.core.api.LauncherApi;
import com.weldero.connectivity.etx.core.api.LauncherApiImpl;
import com.weldero.connectivity.etx.core.api.MessagesApi;
import com.weldero.connectivity.etx.core.api.MessagesApiImpl;
import com.weldero.connectivity.etx.core.api.NamedListApi;
import com.weldero.connectivity.etx.core.api.NamedListApiImpl;
import com.weldero.connectivity.etx.core.api.NodeGroupsApi;
import com.weldero.connectivity.etx.core.api.NodeGroupsApiImpl;
import com.weldero.connectivity.etx.core.api.NodesApi;
import com.weldero.connectivity.etx.core.api.NodesApiImpl;
import com.weldero.connectivity.etx.core.api.OtdsApi;
import com.weldero.connectivity.etx.core.api.OtdsApiImpl;
import com.weldero.connectivity.etx.core.api.RolesApi;
import com.weldero.connectivity.etx.core.api.RolesApiImpl;
import com.weldero.connectivity.etx.core.api.RuntimeApi;
import com.weldero.connectivity.etx.core.api.RuntimeApiImpl;
import com.weldero.connectivity.etx.core.api.RuntimePackageApi;
import com.weldero.connectivity.etx.core.api.RuntimePackagesApiImpl;
import com.weldero.connectivity.etx.core.api.SharingApi;
import com.weldero.connectivity.etx.core.api.SharingApiImpl;
import com.weldero.connectivity.etx.core.api.UsersApi;
import com.weldero.connectivity.etx.core.api.UsersApiImpl;
import com.weldero.connectivity.etx.core.api.XAppProfileApi;
import com.weldero.connectivity.etx.core.api.XAppProfileApiImpl;
import com.weldero.connectivity.etx.core.api.XAppProfilesApi;
import com.weldero.connectivity.etx.core.api.XAppProfilesApiImpl;
import com.weldero.connectivity.etx.core.api.XSessionApi;
import com.weldero.connectivity.etx.core.api.XSessionApiImpl;
import com.weldero.connectivity.etx.core.api.XSessionsApi;
import com.weldero.connectivity.etx.core.api.XSessionsApiImpl;
import com.weldero.connectivity.etx.core.api.XStartApi;
import com.weldero.connectivity.etx.core.api.XStartApiImpl;
import com.weldero.connectivity.etx.core.api.XStartsApi;
import com.weldero.connectivity.etx.core.api.XStartsApiImpl;
import com.weldero.connectivity.etx.security.AccessBlocker;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.security.LogEvent;
import com.weldero.connectivity.etx.security.LogEventInterceptor;

import java.lang.reflect.Method;

/**
 * Binds the core API interfaces to their implementations, and the permission and audit
 * interceptors to the methods annotated for them.
 */
public class EtxCoreModule extends AbstractModule {

  /** Bridge methods carry the annotations of the methods they call, which are matched already. */
  private static final Matcher<Method> NOT_SYNTHETIC = new AbstractMatcher<Method>() {
    // Compiler-generated bridge methods are rejected, so an annotated method is intercepted once
    // and not a second time through its bridge.
    @Override
    public boolean matches(Method method) {
      return !method.isSynthetic();
    }
  };

  @Override
  protected void configure() {
    // EtxApi resolves to EtxCore, the object whose constructor registers itself in CoreFactory.
    bind(EtxApi.class).to(EtxCore.class);
    bind(CoreEventsApi.class).to(CoreEventsServiceImpl.class);
    bind(AdminApi.class).to(AdminApiImpl.class);
    bind(AppDiscoveryApi.class).to(AppDiscoveryApiImpl.class);
    bind(AuditApi.class).to(AuditApiImpl.class);
    bind(AuthenticateApi.class).to(AuthenticateApiImpl.class);
    bind(FileDepotApi.class).to(FileDepotApiImpl.class);
    bind(GroupsApi.class).to(GroupsApiImpl.class);
    bind(LauncherApi.class).to(LauncherApiImpl.class);
    bind(MessagesApi.class).to(MessagesApiImpl.class);
    // MessagesApiImpl serves both interfaces, but it has no scope, so each injection of either
    // interface creates a separate instance.
    bind(CoreMessagesApi.class).to(MessagesApiImpl.class);
    bind(NamedListApi.class).to(NamedListApiImpl.class);
    bind(NodeGroupsApi.class).to(NodeGroupsApiImpl.class);
    bind(NodesApi.class).to(NodesApiImpl.class);
    // Unscoped like the pair above, so the NodesApi and CoreNodesApi instances are separate
    // objects.
    bind(CoreNodesApi.class).to(NodesApiImpl.class);
    bind(OtdsApi.class).to(OtdsApiImpl.class);
    bind(RolesApi.class).to(RolesApiImpl.class);
    bind(RuntimeApi.class).to(RuntimeApiImpl.class);
    // Both RuntimeApi and CoreInstallApi link to RuntimeApiImpl, which is made a singleton below,
    // so the two interfaces share one instance.
    bind(CoreInstallApi.class).to(RuntimeApiImpl.class);
    bind(RuntimePackageApi.class).to(RuntimePackagesApiImpl.class);
    bind(SharingApi.class).to(SharingApiImpl.class);
    bind(UsersApi.class).to(UsersApiImpl.class);
    bind(XAppProfileApi.class).to(XAppProfileApiImpl.class);
    // XAppProfileApiImpl is unscoped, so each interface injection gets its own instance.
    bind(CoreXAppProfileApi.class).to(XAppProfileApiImpl.class);
    bind(XAppProfilesApi.class).to(XAppProfilesApiImpl.class);
    bind(XSessionApi.class).to(XSessionApiImpl.class);
    // As with the profile pair, XSessionApi and CoreXSessionApi get separate XSessionApiImpl
    // instances.
    bind(CoreXSessionApi.class).to(XSessionApiImpl.class);
    bind(XSessionsApi.class).to(XSessionsApiImpl.class);
    bind(XStartApi.class).to(XStartApiImpl.class);
    bind(XStartsApi.class).to(XStartsApiImpl.class);

    // these hold state (staged runtime folders, named lists) shared by every caller
    bind(RuntimeApiImpl.class).in(Singleton.class);
    // NamedListApi links here, so every NamedListApi injection receives this one instance.
    bind(NamedListApiImpl.class).in(Singleton.class);

    // Guice applies interceptors in binding order, so on a method with both annotations
    // AccessBlocker runs before LogEventInterceptor.
    bindInterceptor(Matchers.any(), NOT_SYNTHETIC.and(Matchers.annotatedWith(AllowOnlyWith.class)), new AccessBlocker());
    // Applies to methods of any class, combined with the same synthetic-method filter as the
    // access check.
    bindInterceptor(Matchers.any(), NOT_SYNTHETIC.and(Matchers.annotatedWith(LogEvent.class)), new LogEventInterceptor());
  }
}
