/*
 * Resolves custom and stock depot paths and manages profile icons and appearance imports. A custom
 * icon template is created, fetched by ETXID while temporary, and then deleted or turned into an
 * icon. An appearance package is first validated, then imported under its package id, and its
 * staging area is cleaned up afterwards.
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.XappIcon;
import com.weldero.connectivity.etx.core.model.misc.AppearanceImportResult;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * File depot: custom CSS, profile icons and appearance packages.
 */
public interface FileDepotApi {

    /**
     * Varargs path segments are joined under the respective depot root.
     */
    String getCustomCssPath(String... paths);

    String getStockFileDepotPath(String... paths);

    String getCustomFileDepotPath(String... paths);

    QueryResult<XappIcon> getXappIcons(Query q);

    XappIcon getXappIcon(ETXID id);

    void addCustomIcon(XappIcon icon);

    List<XappIcon> getActiveProfileIcons();

    List<XappIcon> getCustomProfileIcons();

    int deleteProfileIcon(ETXID id);

    XappIcon createCPITemplate(String addedbyUser);

    XappIcon getTempCPITemplate(ETXID id);

    void deleteCPITemplate(ETXID id);

    void enableProfileIcon(ETXID id);

    void disableProfileIcon(ETXID id);

    String changeCustomIcon(XappIcon icon);

    void setIconReady(XappIcon icon);

    /**
     * Takes the staged package folder and its data JSON file, and returns an int.
     */
    int validateApperancePackage(File uniqueStagePackageId, File dataJsonFile);

    List<AppearanceImportResult> importAppearanceSettings(String packageid, Map<String, Boolean> settings);

    void cleanupAppearanceStaging(String packageId);

    /**
     * Reads icon bytes from the stream with an explicit size.
     */
    ETXID saveXAppIcons(ETXID iconId, InputStream inputStream, int size);
}
