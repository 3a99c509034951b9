package com.weldero.connectivity.etx.core.model.grids;

import com.weldero.connectivity.etx.core.model.User;

/**
 * A row of the users grid.
 */
public class UserRecord extends User {

    private static final long serialVersionUID = 1L;
}
