package com.weldero.connectivity.etx.ds;

public enum DBState {
	DB_UNKNOWN(-1),                      // unknown
	DB_STARTUP(0),                       // db is starting up
	DB_SHUTDOWNED(1),                    // db was shut down
	DB_SHUTDOWNED_IN_RECOVERY(2),        // db was shut down during recovery
	DB_SHUTDOWNING(3),                   // db is shutting down
	DB_IN_CRASH_RECOVERY(4),             // db crashed while in operation
	DB_IN_ARCHIVE_RECOVERY(5),           // db seems to be in recovery
	DB_IN_PRODUCTION(6);                 // db is in production

	private final int state;

	private DBState(int state) {
		this.state = state;
	}

	private int getState() {
		return state;
	}

	/**
	 * Linear scan that never returns null: fromInt(6) gives DB_IN_PRODUCTION and fromInt(7) gives
	 * DB_UNKNOWN. Codes must stay unique, or the first declared match wins.
	 */
	public static DBState fromInt(int type) {
		for (DBState at : DBState.values()) {
			if (at.getState() == type) {
				return at;
			}
		}
		return DB_UNKNOWN;
	}
}
