package com.weldero.connectivity.etx.core.model;

/**
 * Why the last connection or handshake with a node failed.
 */
public enum NodeConnectionError {
    GeneralError,
    UnresolvedAddress,
    ConnectionRefused,
    ConnectionTimeout,
    ConnectionOther,
    ResponseTimeout,
    SslHandshakeFail,
    RegistrationFail,
    RegistrationReconnect,
    AlreadyRegistered,
    NotRegistered,
    NotAuthorized,
    AuthorizationFail,
    ConfigUpdate,
    EventSubscription,
    NodeUpgraded,
    NodeNotUpgraded
}
