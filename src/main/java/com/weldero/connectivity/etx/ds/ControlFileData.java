package com.weldero.connectivity.etx.ds;

/**
* Structure containing all needed control file data.
*/
class ControlFileData {
    long system_identifier;           /* database system identifier */
    int  pg_control_version;          /* PG_CONTROL_VERSION */
    int  catalog_version_no;          /* see catversion.h */
    /**
     * Raw value. DBState.fromInt maps it, and unlisted values become DB_UNKNOWN.
     */
    int  state;
    long time;
}
