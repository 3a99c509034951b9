package com.weldero.connectivity.etx.core.model;

/**
 * A record that can be written as one delimited text row, with the columns chosen per viewer.
 */
public interface IDataColumnAware {

    /** Who reads the exported rows. */
    enum Viewer {
        licenseServer, site, all
    }

    String header(String viewerType, String splitor);

    String toRow(String viewerType, String splitor);
}
