package com.weldero.connectivity.etx.core.model.scripts;

/**
 * Languages a stored script can be written in.
 */
public enum Language {
    SQL
}
