/*
 * Process-wide holder of runtime deployer status: last start and stop timestamps, polling and
 * worker flags, and the current work and done lists. One instance is created lazily with
 * double-checked locking, and setInstance can replace it. Every instance accessor is synchronized
 * on the object; list getters return fresh copies, while list setters keep the caller's list
 * itself.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.weldero.connectivity.etx.core.model.RuntimeDeployerPublicWorkItemDetail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A class that collects statistics about the RuntimeDeployer.
 */
public class RuntimeDeployerStats {

	/**
	 * Volatile, so a thread that skips the synchronized block in getInstance still sees a fully
	 * built instance.
	 */
	private static volatile RuntimeDeployerStats _instance = null;
	
	private Timestamp timeLastProcessStart = new Timestamp(new Date().getTime());
	/**
	 * Stop begins equal to start, so before any run the two times span zero length.
	 */
	private Timestamp timeLastProcessStop  = timeLastProcessStart;
	private boolean pollingActive;
	private boolean workerActive;
	private List<RuntimeDeployerPublicWorkItemDetail> curWorkList = new ArrayList<RuntimeDeployerPublicWorkItemDetail>(0);
	private List<RuntimeDeployerPublicWorkItemDetail> curWorkDoneList = new ArrayList<RuntimeDeployerPublicWorkItemDetail>(0);

	public static RuntimeDeployerStats getInstance() {
		// Checked once without the lock for the common fast path and again inside it, so racing
		// first callers create only one instance.
		if(_instance == null) {
			synchronized (RuntimeDeployerStats.class) {
				if(_instance == null) {
					_instance = new RuntimeDeployerStats();
				}
			}
		}
		return _instance;
	}

	/**
	 * Replaces the singleton instance
	 * @param newInstance set the instance of this singleton
	 */
	public static void setInstance(RuntimeDeployerStats newInstance) {
		// Not synchronized; the volatile write makes the new instance visible to later getInstance
		// calls.
		_instance = newInstance;
	}
	
	private RuntimeDeployerStats() {
		pollingActive = false;
		workerActive = false;
	}

	public synchronized Timestamp getTimeLastProcessStart() {
		return timeLastProcessStart;
	}

	public synchronized void setTimeLastProcessStart(Timestamp timeLastProcessStart) {
		this.timeLastProcessStart = timeLastProcessStart;
	}

	public synchronized Timestamp getTimeLastProcessStop() {
		return timeLastProcessStop;
	}

	public synchronized void setTimeLastProcessStop(Timestamp timeLastProcessStop) {
		this.timeLastProcessStop = timeLastProcessStop;
	}

	/**
	 * Clears in place, so a list earlier passed to setCurWorkList is emptied as well.
	 */
	public synchronized void clearCurWorkList() {
		this.curWorkList.clear();
	}
	
	public synchronized void setCurWorkList(List<RuntimeDeployerPublicWorkItemDetail> curWorkList) {
		this.curWorkList = curWorkList;
	}

	public synchronized List<RuntimeDeployerPublicWorkItemDetail> getCurWorkList() {
	    // The copy is filled under the lock, so callers can iterate it without racing
	    // clearCurWorkList or the setter.
	    ArrayList<RuntimeDeployerPublicWorkItemDetail> resultList = new ArrayList<RuntimeDeployerPublicWorkItemDetail>();
	    resultList.addAll(curWorkList);
		return resultList;
	}
	
	public synchronized boolean isPollingActive() {
		return pollingActive;
	}

	public synchronized void setPollingActive(boolean pollingActive) {
		this.pollingActive = pollingActive;
	}

	public synchronized boolean isWorkerActive() {
		return workerActive;
	}

	public synchronized void setWorkerActive(boolean workerActive) {
		this.workerActive = workerActive;
	}

	public synchronized void clearCurWorkDoneList() {
		this.curWorkDoneList.clear();
	}
	
	public synchronized List<RuntimeDeployerPublicWorkItemDetail> getCurWorkDoneList() {
        ArrayList<RuntimeDeployerPublicWorkItemDetail> resultList = new ArrayList<RuntimeDeployerPublicWorkItemDetail>();
        resultList.addAll(curWorkDoneList);
        return resultList;
	}

	public synchronized void setCurWorkDoneList(List<RuntimeDeployerPublicWorkItemDetail> curWorkDoneList) {
		this.curWorkDoneList = curWorkDoneList;
	}
	
}
