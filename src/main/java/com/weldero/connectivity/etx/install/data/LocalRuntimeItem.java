/*
 * Describes one runtime file expected at root/relativePath/filename, together with the hash it
 * must have and the result of its last check. checkState hashes the file through CoreUtils and
 * stamps the time, while fakeCheckState only tests whether the file exists. isReadyforSending
 * combines existence, a completed check and a hash match. hasCheckStateExpired uses the timeout
 * from ActiveRuntimeManager to decide when a recheck is due.
 */
package com.weldero.connectivity.etx.install.data;

import com.weldero.connectivity.etx.core.CoreUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;

public class LocalRuntimeItem {

    protected String runtimeVersion;

    protected String filename;

    protected Path fullPath;

    protected String relativePathString;

    protected boolean checked;
    protected boolean exists;
    protected String requiredHash;
    protected String currentHash;
    protected Long lastCheckedTime;

    public LocalRuntimeItem () {
        blankIt();
    }

    /**
     * Joins the three parts with the platform separator; for example, "/srv", "rt" and "a.jar"
     * give /srv/rt/a.jar on Unix.
     */
    public LocalRuntimeItem (String rootPath, String relativePath, String filename, String runtimeVersion) {
        blankIt();

        relativePathString = relativePath;
        this.filename = filename;
        this.runtimeVersion = runtimeVersion;
        this.fullPath = Paths.get(rootPath + File.separator + relativePath + File.separator + filename);
    }

    /**
     * currentHash is not reset here, so on a new item it stays null.
     */
    protected void blankIt() {
        runtimeVersion = "";
        filename = "";
        fullPath = null;
        relativePathString = "";
        checked = false;
        exists = false;
        requiredHash = "";
        lastCheckedTime = 0L;
    }

    public String getRuntimeVersion() {
        return runtimeVersion;
    }

    public void setRuntimeVersion(String runtimeVersion) {
        this.runtimeVersion = runtimeVersion;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Path getFullPath() {
        return fullPath;
    }

    public void setFullPath(Path fullPath) {
        this.fullPath = fullPath;
    }

    public String getRelativePathString() {
        return relativePathString;
    }

    public void setRelativePathString(String relativePathString) {
        this.relativePathString = relativePathString;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isReadyforSending() {
        return isExists() && isChecked() && hashMatches();
    }

    /**
     * When a required hash is set and a current hash exists, compares them ignoring case. When no
     * current hash exists, the result equals the exists flag. An empty required hash always yields
     * false.
     */
    public boolean hashMatches() {
        if( requiredHash.length() > 0) {
            if (currentHash != null) {
                return requiredHash.compareToIgnoreCase(currentHash) == 0;
            } else {
                //if file does not exist and hash set, this must always resolve false to trigger true again when file does exist/was updated
                return currentHash == null && exists;
            }
        } else {
            return false;
        }
    }

    public String getRequiredHash() {
        return requiredHash;
    }

    public void setRequiredHash(String requiredHash) {
        this.requiredHash = requiredHash;
    }

    public String getCurrentHash() {
        return currentHash;
    }

    public void setCurrentHash(String currentHash) {
        this.currentHash = currentHash;
    }

    public Long getLastCheckedTime() {
        return lastCheckedTime;
    }

    public void setLastCheckedTime(Long lastCheckedTime) {
        this.lastCheckedTime = lastCheckedTime;
    }

    /**
     * Expired when the item was never checked (time 0), or when the timeout is positive and now is
     * past the last check plus the timeout. For example, a check at 1000 ms with a 500 ms timeout
     * expires after 1500 ms. A timeout of 0 or less never expires an item once it has been
     * checked.
     */
    public boolean hasCheckStateExpired () {
        Long staleFileHashTimeout = ActiveRuntimeManager.getInstance().getStaleFileHashTimeout();
        return lastCheckedTime == 0 || (staleFileHashTimeout > 0 && Calendar.getInstance().getTimeInMillis() > (lastCheckedTime + staleFileHashTimeout));
    }

    /**
     * Copies the check results and the location, but not the filename.
     */
    public void copy(LocalRuntimeItem updateRuntimeItem) {
        setRequiredHash(updateRuntimeItem.getRequiredHash());
        setCurrentHash(updateRuntimeItem.getCurrentHash());
        setChecked(updateRuntimeItem.isChecked());
        setExists(updateRuntimeItem.isExists());
        setLastCheckedTime(updateRuntimeItem.getLastCheckedTime());
        setRuntimeVersion(updateRuntimeItem.getRuntimeVersion());
        setRelativePathString(updateRuntimeItem.getRelativePathString());
        setFullPath(updateRuntimeItem.getFullPath());
    }

    public void checkState() {
        this.checked = true;
        // An empty hash is taken to mean the file is missing or unreadable.
        currentHash = CoreUtils.calculateFileHash(getFullPath().toString());
        exists = currentHash.length() > 0;
        lastCheckedTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Marks the item checked without computing currentHash, so hashMatches still depends on
     * whatever hash was stored before.
     */
    public void fakeCheckState() {
        this.checked = true;
        File checkIt = getFullPath().toFile();
        exists = checkIt.exists();
        lastCheckedTime = Calendar.getInstance().getTimeInMillis();
    }
}
