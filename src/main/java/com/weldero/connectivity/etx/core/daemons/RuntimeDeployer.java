package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.RuntimeDeployerPublicWorkItemDetail;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.RuntimeItem;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.TaskResult;
import com.weldero.connectivity.etx.core.model.VerifyRuntimeResult;
import com.weldero.connectivity.etx.core.model.XSession;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMConstants;
import com.weldero.connectivity.etx.libs.txpm.TXPMReplyFuture;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.TXPMTimeoutException;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMListDirectoryReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;

import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RuntimeDeployer extends DaemonBase implements RuntimeDeployerApi 
{
	/**
	 * Volatile so the worker and callers on other threads see the instance set by the constructor.
	 */
	private static volatile RuntimeDeployer _instance=null;
	private DeployWorkItemSynchronizedPriorityQueue workQueue =null; //runtime requests that need processing 
    private DeployWorkItemSynchronizedPriorityQueue workDoneQueue =null; //track deploy results (fail, success, or canceled) 

    private final AtomicBoolean processing;
	/**
	 * singleton instance
	 *
	 * @return The singleton instance of this class
	 */
	public static RuntimeDeployerApi getApiInstance()
	{
		return _instance;
	}
	
	private final AtomicBoolean workisActive = new AtomicBoolean(true);
    private RuntimeDeployerWorker ourWorker;
    private Future<?> ourWorkerFuture= null;
	private final RuntimeDeployerStats stats = RuntimeDeployerStats.getInstance();
	private static final int ONE_HOUR_DELAY = 3600;
	private static final int FIVE_MINUTES = 300;
	private static final int MAX_FAILURE_ATTEMPTS = 5;
	
	@Inject
    private EtxCore _core;
	
	/**
	 * Creates a new instance of RuntimeDeployer.
	 */
	public RuntimeDeployer() 
	{
		this.processing = new AtomicBoolean(false);
		_instance = this;	
	}	
	/**
	 * Called via interface.
	 * Starts all the needed Threads for this process manager.
	 */
	@Override
    public void start() 
    {
    	if (this.isStarted()) return;  // no need to do it again...
    	super.start();
        
    	//initialize
		ourWorker = new RuntimeDeployerWorker();
		
		_core = GuiceInjector.get().getInstance(EtxCore.class);
		setWakeUpDelay(getIntSettingValue("WakeupDelay", FIVE_MINUTES));
        workQueue = new DeployWorkItemSynchronizedPriorityQueue(getIntSettingValue("WorkItemQueueSize", 512));
        workDoneQueue=new DeployWorkItemSynchronizedPriorityQueue(getIntSettingValue("WorkItemQueueSize", 512));
        // Both queues must exist before the worker is submitted, because the worker reads
        // workQueue as soon as it runs.
        ourWorkerFuture= _core.executeFuture(ourWorker);
        
        
        // Clean up any staging executables without corresponding database information.
        _core.runtime().cleanupAllRuntimeStaging();
	}
	
	/**
	 * Called internally.
	 * Stops all the Threads for this process manager.
	 */
	@Override
    public void stop() 
    {
        if (!this.isStarted()) return;
    	super.stop();
    	if (ourWorkerFuture != null)
    	{
    		// Interrupts the worker, which then exits.
    		ourWorkerFuture.cancel(true);
    		ourWorkerFuture=null;
    	}
    }

	// Remove local runtime package files of versions that are no longer active
	public java.util.List<String> cleanUnusedRuntimeFiles()
	{
		try {
			List<String> versions = EtxCore.get().runtime().getActiveRuntimeVersionList();
			List<VerifyRuntimeResult> localRuntimes = ActiveRuntimeManager.getInstance().examineLocalFoldersForRuntimePackages(false, false);
			List<String> list = new ArrayList();
			for(VerifyRuntimeResult item : localRuntimes)
            {
				// Folders whose version is not in the active list are only reported when
				// removeRuntimePackageLocalFilesIfUnused confirms removal.
				if (!versions.contains(item.getVersionFolder())) {
						logger.info("Removing unused runtime files: {}", Paths.get(item.getParentPath(), item.getVersionFolder()));
						boolean removed = EtxCore.get().runtimePackages().removeRuntimePackageLocalFilesIfUnused(item.getVersionFolder());
						if(removed)
							list.add(Paths.get(item.getParentPath(), item.getVersionFolder()).toString());
					}
            }
			return list;
		}
		catch (Exception e) {
			logger.error("Failed to clean unused runtime files",e);
		}
		// Null means the cleanup failed. An empty list means nothing was removed.
		return null;
	}
	
	/**
	 * Checks all the Nodes if there are new or changed runtime versions.
	 * If a change is detected, this code will trigger the corresponding runtime distribution to the affected node.
	 *
	 */
	@Override
	protected void processFromAnyHost() 
	{
		if (this.processing.get())
		{
			this.logger.warn("Daemon [{}] processing returns: previous one still running."
				,this.getSimpleName());
			return;
		}
		
		// The finally block clears this flag on every return path, or all later passes would be
		// skipped as "still running".
		this.processing.getAndSet(true);
		try {
		this.stats.setTimeLastProcessStart(new Timestamp(new java.util.Date().getTime()));
		this.stats.setPollingActive(true);
		// workDoneQueue is emptied at each pass, so it only holds results finished since the
		// latest pass started.
		workDoneQueue.clear();
		this.stats.setCurWorkDoneList(workDoneQueue.getQueueAsList());
		this.stats.setCurWorkList(workQueue.getQueueAsList());
	
        if (this.isStarted()) 
		{
			//check if there are any runtimes defined...
       		List<RuntimeGuiItem> allruntimes = getRuntimeGUIList();
    		if (allruntimes == null) 
    		{
                this.logger.info("returns: no runtimes.");
    			return;
    		}
            
            //clean up unused runtime version folders locally as well
            cleanUnusedRuntimeFiles();

	        List<com.weldero.connectivity.etx.core.model.Node> allnodes = _core.nodes().getAllNodes(null);
			for (Node onenode :allnodes)
			{
				if (NodeFeature.Enabled.getCode().equalsIgnoreCase(onenode.getFeatureProxy()) // check if proxy is enabled
                        && onenode.isEnabled()  // check if node itself is enabled
						&& onenode.isPmApiLevelCompatible()	// check if node is compatible with master
                        && onenode.isDeleted() == false) //check if node is deleted
                {
					// Nodes that are not ready are skipped before the check time is read, so their
					// tracking timestamp stays unchanged.
					if (!TXPMService.getInstance().isReady(onenode)) //skip nodes that are not ready
					{
						this.logger.debug("Skip getting runtime package list from node {}: connected={}, ready={}", new Object[] {
								onenode.getNameAndPort(), 
								TXPMService.getInstance().isConnected(onenode), 
								TXPMService.getInstance().isReady(onenode) });

						continue;
					}

                    // Between listings, the package list tracked so far is used as is. It is
                    // updated by the worker after each deploy or undeploy, so packages already
                    // deployed are not queued again.
                    if (nodeTracker.timeToCheckNode(null,onenode))
                    {
                        //query the node for the installed runtimes
                        String pathDelimiter=onenode.getPathDelimiter();
                        String absoluteNodePath = onenode.getHomeDir() + pathDelimiter + "runtime" + pathDelimiter + "packages";
                        TXPMReplyFuture<TXPMListDirectoryReply> future = _core
                                .getCoreNodesApi()
                                .executeTXPM(QueryType.GetDirectoryList, onenode)
                                .params(absoluteNodePath)
                                .run();
                        TXPMReply response;
                        try {
                            response = future.getOrFail(getIntSettingValue("GetDirectoryListTimeout", 30),
                                    TimeUnit.SECONDS);
                        } catch (TXPMTimeoutException te) {
                            // A timeout or any other runtime failure is turned into a reply code,
                            // so the code check below always has a reply to test.
                            response = TXPMReply.TIMEOUT_REPLY;
                        } catch (RuntimeException re) {
                            response = TXPMReply.REJECTED_REPLY;
                        }
                        if (!(response.getReplyCode() == TXPMConstants.ReplyCode.SUCCESS)) 
						{
                            this.logger.error("Error getting runtime list from node {} -> {}", onenode.getNameAndPort(), response.getReplyCode());
                            continue;
                        }

                        // The list is cleared before re-listing, so packages deleted on the node
                        // drop out of tracking. A node seen for the first time has no item yet, so
                        // this does nothing for it.
                        nodeTracker.clearPackageListOnNode(onenode);

						// make sure the node is tracked even if it has no packages
						if (nodeTracker.getNodeItem(onenode) == null)
						{
							NodePackageTrackingItem newItem = new NodePackageTrackingItem(onenode, "");
							nodeTracker.add(newItem);
						}

						//collect the etxproxy package directories found on the node
                        for (TXPMListDirectoryReply.TXPMFileStat stat : ((TXPMListDirectoryReply)response).getFileList())
						{
                            if (!stat.isDirectory()) continue;
                            String packageFolder = stat.getName().toLowerCase();
                            // Only lowercased directory names starting with "etxproxy-" count. The
                            // runtime version is the name with that prefix removed, so
                            // "etxproxy-x" yields "x".
                            if (packageFolder.matches("etxproxy-(.)*"))
							{
                                String packageName=packageFolder.replace("etxproxy-","");
								NodePackageTrackingItem newItem = new NodePackageTrackingItem(onenode, packageName);
								nodeTracker.add(newItem);
								nodeTracker.markPackageExistsOnNode(onenode, packageName);
							}
						}
					}
					int nodeAPILevel=convertProxyAPILevelStringToInteger(onenode.getProxyApiLevel());

					NodePackageTrackingItem onenodeTracking = nodeTracker.getNodeItem(onenode);
					// Null when the node has never been listed successfully. Nothing is queued for
					// it until a listing succeeds.
					if (onenodeTracking==null) continue;

					// Save from calling this on each runtime for the node
					List<XSession> sessions = _core.xSessions().getXSessionsByNodeId(onenode.getId());
					
					for (RuntimeGuiItem oneruntime : allruntimes)
					{
                        // check if the node is compatible with the runtime
                        int rtAPILevel=convertProxyAPILevelStringToInteger(oneruntime.getProxyAPILevel());
                        if (rtAPILevel!=nodeAPILevel)
						{
                            this.logger.warn("Node {} has PROXY_APILEVEL {} which does not support the target runtime level ({}).  Package deployment for runtime {} will be skipped."
										, new Object[]{onenode.getNameAndPort(),nodeAPILevel,rtAPILevel,oneruntime.getRuntime_version()});
                            continue;
                        }
                       
						//if the package is defined and exists on the node, skip it
						if (nodeTracker.isPackageOnNodeIgnoreCase(onenode, oneruntime.getRuntime_version())) continue;
						
						//we want to know if the package actually exists on the master before queuing it up
						RuntimeItem etxRuntime = _core.runtime().getRuntimeItem(oneruntime.getProxy_package_id());
						if (etxRuntime==null) continue; //not able to get this, somethings wrong, skip it.
						
						String zipname = _core.runtimePackages()
								.getZipPackageNameByPlatform(oneruntime.getProxy_package_id(), onenode.getPlatform());
					    if (zipname ==null) continue;

						//check if we haven't hit the failure limit on this node
						if (nodeTracker.canPackageDeployToNode(onenode))
						{
							DeployWorkItem dwItem = new DeployWorkItem(onenode,oneruntime);
							// A runtime still pending from an earlier pass is merged, not
							// duplicated. A queued urgent item keeps its higher priority.
							workQueue.add(dwItem);
							this.stats.setCurWorkList(workQueue.getQueueAsList());  
							workQueue.wakeNotifyAll();
						
						}
						else
						{
							this.logger.warn("Node {} hit failure limit.  Package deployment for runtime {} will be skipped."
										, onenode.getNameAndPort(),oneruntime.getRuntime_version());
						}

					}

					// On the master, queue removal of packages on the node that are unwanted or have a mismatching API level
					if (ClusterManager.getInstance().isMaster()) 					
					{
						// check to see if any package items on the node are in the runtime packaging list.  If not, we can remove them
						for (String extraPackageItem: nodeTracker.getPackageNamesCopy(onenode))
						{
							// The empty name is the placeholder added when a node is first tracked
							// with no package. It stands for no real package and is never removed.
							if (extraPackageItem.length()==0) continue;

		
							boolean runtimeInUse=false;
							//search our session list for the node to see if they are being used
							if (sessions != null && sessions.size() > 0) {
								// A package still used by a session on this node is never queued
								// for removal. Versions are compared ignoring case.
								for (XSession s: sessions) {
									if (extraPackageItem.equalsIgnoreCase(s.getVersion())) {
										runtimeInUse = true;
										break;
									}
								}
							}
							
							//runtime is in use by a session, leave it
							if (runtimeInUse) continue;
									
								
							boolean deleteRuntime=true;
							//now search all our runtimes to see if we match an item
							for (RuntimeGuiItem runTime: allruntimes)
							{
								if (runTime.getRuntime_version().equalsIgnoreCase(extraPackageItem))
								{
									deleteRuntime=false;
									//APILevel mismatch remove it so that we push a correct version
									int rtAPILevel=convertProxyAPILevelStringToInteger(runTime.getProxyAPILevel());
									// A version that is defined but has a different API level is
									// removed, so a matching package can be pushed on a later
									// pass.
									if (rtAPILevel!=nodeAPILevel)
									{
										DeployWorkItem dwItem = new DeployWorkItem(onenode,runTime);
										dwItem.setRemovePackage(); //switch this to remove
										workQueue.add(dwItem);
										this.stats.setCurWorkList(workQueue.getQueueAsList());  
										workQueue.wakeNotifyAll();
									}
									break;
								}
							}
								
							// this is a package that is unwanted, so remove it
							if (deleteRuntime)
							{
								RuntimeGuiItem rgITem = new RuntimeGuiItem();
								rgITem.disable();
								rgITem.setDefault(false);
								
								// describe the package to remove, since it is not in the runtime list
								rgITem.setClient_package_id("etxc-"+extraPackageItem);
								rgITem.setClient_platform("");
								rgITem.setProxy_package_id("etxproxy-"+extraPackageItem);
								rgITem.setProxy_platform("");
								
								rgITem.setDeleted(true);
								rgITem.setProxyAPILevel("0");
								rgITem.setId(null);
								rgITem.setDescription("");
								rgITem.setType("1");
								rgITem.setRuntime_version(extraPackageItem);
								DeployWorkItem dwItem = new DeployWorkItem(onenode,rgITem);
								dwItem.setRemovePackage();
								workQueue.add(dwItem);
								this.stats.setCurWorkList(workQueue.getQueueAsList());  
								workQueue.wakeNotifyAll();
							}
						}
					}
				}
			}
		}
    
		} finally {
			this.processing.getAndSet(false);
		}
		this.stats.setTimeLastProcessStop(new Timestamp(new java.util.Date().getTime()));
		this.stats.setPollingActive(false);
		this.stats.setCurWorkList(workQueue.getQueueAsList());
	}
	

	@Override
	protected void processFromMasterOnly()
	{}
	
	//Work item to be processed from  worker thread queue	
	class DeployWorkItem implements Comparator<DeployWorkItem>,
									Future<TaskResult>,
									Comparable<DeployWorkItem>
	{
		private final AtomicBoolean cancelled;
		private final AtomicBoolean completed;
		private final TaskResult result;
		private boolean addpackage;
		
		int priority;  //default is 0
		final Node node;
		final RuntimeGuiItem runtime;
		


		DeployWorkItem(Node node,RuntimeGuiItem runtime)
		{
			this.node=node;
			this.runtime=runtime;
			this.priority=0;
			
			this.cancelled= new AtomicBoolean(false);
			this.completed= new AtomicBoolean(false);
			this.result=new TaskResult();
			this.addpackage=true;
		}
		
		@Override
		public int compare(DeployWorkItem o1, DeployWorkItem o2)
		{
			// Equal priorities compare as 0, so the queue does not preserve insertion order among
			// them.
			if (o1.priority > o2.priority) return -1;
			else if  (o1.priority < o2.priority) return 1;
			else return 0;
		}
				
		//make this work item a remove package action
		void setRemovePackage() {this.addpackage=false;}
		
		//asks the object if this should result in a package being added to the system
		boolean isAddPackage() {return this.addpackage;}
		

		
		//Sets the cancellable future result for success
		void setTaskResultSuccess()
		{
			this.completed.getAndSet(true);
			// Waiters in get block on the result's monitor, so the result is written and notifyAll
			// is called under that lock.
			synchronized (this.result) {
				this.result.setResult(true);
				// notify threads waiting on get()
				this.result.notifyAll(); 
			}
		}
		
		//Sets the cancellable future result for failure
		void setTaskResultFailed(String errorMessage)
		{
			this.completed.getAndSet(true);
			synchronized (this.result) {
				this.result.setResult(false);
				this.result.setError(errorMessage);
				// notify threads waiting on get() that the task has been cancelled or failed
				this.result.notifyAll(); 
			}
		}
		
		/**
		 * Cancelling only sets a flag. The worker honours it when it takes the item from the
		 * queue.
		 */
		@Override
		public boolean cancel(boolean mayInterruptIfRunning)
		{		    
		    if (this.isCancelled() || this.isDone())
		    {
		    	return false;
		    }
		    this.cancelled.getAndSet(true);
			return true;
		}
		@Override
		public TaskResult get() throws InterruptedException
		{
			if (this.isDone())
			{
				return this.result;
			}
			else
		    {
		    	synchronized(this.result)
		    	{
		    		while (!this.isDone()) this.result.wait(); // will wait for signaling from both setTaskResultFailed or setTaskResultSuccess
		    	}
		        return this.result;
		    }
		}
		
		@Override
		public TaskResult get(long timeOut, TimeUnit timeUnit) throws InterruptedException
		{
			synchronized(this.result)
	    	{
	    		long deadline = System.nanoTime() + timeUnit.toNanos(timeOut);
	    		long remaining = timeUnit.toMillis(timeOut);
	    		while (!this.isDone() && remaining > 0)
	    		{
	    			this.result.wait(remaining); // will wait for signaling from both setTaskResultFailed or setTaskResultSuccess
	    			remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
	    		}
	    		// if time out with no-one notifying us the result will be false with no error set
	    	}
	        return this.result;			
		}

		@Override
		public boolean isCancelled() {return this.cancelled.get();}

		@Override
		public boolean isDone() {return this.completed.get();}

		@Override
		public int compareTo(DeployWorkItem arg0) {
			return this.compare(this, arg0);
		} 		
	}
		
	//wrapper class so we can active wake up notifies only needed to be done from this class
	class DeployWorkItemSynchronizedPriorityQueue 
	{
		private final PriorityQueue<DeployWorkItem> dwQueue;
		
		DeployWorkItemSynchronizedPriorityQueue(int initialSize)
		{
			this.dwQueue=new PriorityQueue<DeployWorkItem>(initialSize);
		}
		
		
		java.util.List<RuntimeDeployerPublicWorkItemDetail> getQueueAsList()
		{
			java.util.ArrayList<RuntimeDeployerPublicWorkItemDetail> result = new java.util.ArrayList<RuntimeDeployerPublicWorkItemDetail>(5);
			
			synchronized(this.dwQueue)
			{
				// A PriorityQueue iterator visits items in no particular order, so this snapshot
				// is not sorted by priority.
				for (DeployWorkItem item:this.dwQueue)
				{
					RuntimeDeployerPublicWorkItemDetail n = new RuntimeDeployerPublicWorkItemDetail();
					n.addPackage=item.isAddPackage();
					n.node=item.node;
					n.priority=item.priority;
					n.runtime=item.runtime;
					n.result=item.result;
					result.add(n);
				}
			}
			return result;
		}
		
		void add(DeployWorkItem dwItem)
		{
			// if runtime and node match in the queue, delete that item and insert the new one with accumulated priority
	        synchronized(this.dwQueue)
	        {
		        Iterator<DeployWorkItem> iterator = this.dwQueue.iterator();
		        while (iterator.hasNext()) 
		        {
		            DeployWorkItem item = iterator.next();
		            // At most one item is kept per node id and runtime version (version compared
		            // ignoring case), and the newest item wins whether it adds or removes. So a
		            // removal queued for a version replaces a pending deploy of the same version,
		            // and the reverse.
		            if (item.node.getId().equals(dwItem.node.getId())) {
			            if (item.runtime.getRuntime_version().compareToIgnoreCase(dwItem.runtime.getRuntime_version())==0)
			            {
			            	// replace the queued item with the provided dwItem
			            	this.dwQueue.remove(item);
			            	// The priority must be set before the re-insert, because a
			            	// PriorityQueue does not reorder an element whose priority changes
			            	// after it is added. For example, a queued item of priority 1 replaced
			            	// by a new item of priority 0 leaves one item of priority 1.
			            	dwItem.priority+=item.priority; //add to our init 0 priority
			            	this.dwQueue.add(dwItem);
			            	return;
			            }
		            }
		        }
	        
		        this.dwQueue.add(dwItem);
	        }
		   
		}
		
		public void remove(DeployWorkItem dwItem)
		{
			// if runtime and node match in the queue, delete that item
	        synchronized(this.dwQueue)
	        {
		        // add keeps at most one item per node and version, so removing the first match is
		        // enough.
		        Iterator<DeployWorkItem> iterator = this.dwQueue.iterator();
		        while (iterator.hasNext()) 
		        {
		            DeployWorkItem item = iterator.next();
		            if (item.node.getId().equals(dwItem.node.getId())) {
			            if (item.runtime.getRuntime_version().compareToIgnoreCase(dwItem.runtime.getRuntime_version())==0)
			            {
			            	this.dwQueue.remove(item);
			            	return;
			            }
		            }
		        }
	        }
		}
		
		void clear()
		{
			synchronized(this.dwQueue)
			{
				dwQueue.clear();
			}
		}
		
		DeployWorkItem take()
		{
			synchronized(this.dwQueue)
			{
				// poll returns null on an empty queue instead of blocking. The worker then waits
				// on the queue monitor.
				return dwQueue.poll();
			}
		}
		
		void wakeNotifyAll()
		{
			synchronized(this.dwQueue)
			{
				dwQueue.notifyAll();
			}
		}
		
		
		public void waitHere() throws InterruptedException
		{
			synchronized(this.dwQueue)
			{
				this.dwQueue.wait();
			}
		}
		
		//timeoutInSeconds turned into milliseconds
		void waitHereTimeout(long timeout) throws InterruptedException
		{
			synchronized(this.dwQueue)
			{
				// The timeout is in seconds. The default DeployPackageWaitNotifyTimeout of 1 waits
				// up to 1000 ms, so a missed notify delays work by at most that long.
				this.dwQueue.wait(timeout*1000);
			}
		}
	}
	
	class NodePackageTrackingItem implements Comparator<NodePackageTrackingItem>
	{

		Node node;
		final ArrayList<String> packageNames;
		Long timestamp;
		final Map<DeployWorkItem,Integer> failedItems;
		
		NodePackageTrackingItem()
		{
			this.packageNames=new ArrayList<String>();
			this.failedItems=new HashMap<DeployWorkItem,Integer>();
			this.timestamp=Calendar.getInstance().getTimeInMillis();

		}
		
		NodePackageTrackingItem(Node node,String packageName)
		{
			this();
			this.node=node;
			this.packageNames.add(packageName);
		}

		public void packageExists(String packageName)
		{

			for ( java.util.Map.Entry<DeployWorkItem,Integer> item : this.failedItems.entrySet())
			{
	            if (item.getKey().runtime.getRuntime_version().compareToIgnoreCase(packageName)==0)
	            {
	            	// Removing from the map while iterating its entry set is only tolerated
	            	// because the loop breaks right after. Only the first failed entry for this
	            	// version is dropped.
	            	this.failedItems.remove(item.getKey());
	            	break;
	            }
	            
	        }
			
			for (String pkgItem: this.packageNames)
			{
				if (pkgItem.compareToIgnoreCase(packageName)==0) return;
			}
			this.packageNames.add(packageName);
		}
		
		void packageFailed(DeployWorkItem failedItem)
		{
			// DeployWorkItem defines no equals or hashCode, so keys compare by object identity.
			// Every new work item that fails gets its own entry with count 1.
			Integer val = this.failedItems.get(failedItem);
			if (val==null) 
				this.failedItems.put(failedItem, 1);
			else
				this.failedItems.put(failedItem, val+1);
			
		}

		int nodeFailureCount()
		{
			int total_failures=0;
			// Sums the counts of all failed entries for this node. For example, five separate
			// failed deployments give 5, which meets the default limit of MAX_FAILURE_ATTEMPTS.
			for ( java.util.Map.Entry<DeployWorkItem,Integer> item : this.failedItems.entrySet())
			{
	            if (item.getKey().node.getId().equals(this.node.getId()))
	            {
	            	total_failures+=item.getValue();
	            }
	            
	        }
			return total_failures;
		}
		
		@Override
		public int compare(NodePackageTrackingItem arg0, NodePackageTrackingItem arg1) {
			return arg0.node.getId().compareTo(arg1.node.getId());
		}
	}
	
	
	class NodePackageTrackingItemHelper
	{
		private final Map<ETXID,NodePackageTrackingItem> nodeTracking; //hashtable with NodeId as the key 
		
		
		NodePackageTrackingItemHelper(int initialSize)
		{
			this.nodeTracking=new HashMap<ETXID,NodePackageTrackingItem>(initialSize);
		}
	
		private NodePackageTrackingItem getNodeItem(Node node)
		{
			synchronized(this.nodeTracking)
			{
				return this.nodeTracking.get(node.getId());
			}
		}

		void add(NodePackageTrackingItem tiItem)
		{
			if (tiItem == null || tiItem.node == null) return;

			synchronized(this.nodeTracking)
			{
				// Only the first item for a node id is stored. Later adds for the same node do
				// nothing, which is why package names are recorded through
				// markPackageExistsOnNode.
				if (!nodeTracking.containsKey(tiItem.node.getId()))
				{
					nodeTracking.put(tiItem.node.getId(),tiItem);
				}
	        }
		}
		
		public void remove(NodePackageTrackingItem tiItem)
		{
	        if (tiItem == null || tiItem.node == null) return;
	        synchronized(this.nodeTracking)
	        {
			    nodeTracking.remove(tiItem.node.getId());
	        }
		}
		
		boolean canPackageDeployToNode(Node node)
		{
			synchronized(this.nodeTracking)
			{
			NodePackageTrackingItem tiItem = this.getNodeItem(node);
			return ((tiItem==null) ? 
					true : 
			        (tiItem.nodeFailureCount() < getIntSettingValue("StopDeployingToNodeAfterAttempts", MAX_FAILURE_ATTEMPTS)) );
			}
		}
		
		public boolean isPackageOnNode(Node node,String packageName)
		{
			NodePackageTrackingItem tiItem = this.getNodeItem(node);
			return (tiItem == null) ? false : tiItem.packageNames.contains(packageName);  
		}
		
		private List<String> getPackageNamesCopy(Node node)
		{
			synchronized(this.nodeTracking)
			{
				NodePackageTrackingItem tiItem = nodeTracking.get(node.getId());
				return (tiItem == null) ? new ArrayList<String>() : new ArrayList<String>(tiItem.packageNames);
			}
		}
		
		private boolean isPackageOnNodeIgnoreCase(Node node, String packageName)
		{
			for (String pkgItem : getPackageNamesCopy(node))
			{
				if (pkgItem.equalsIgnoreCase(packageName)) return true;
			}
			return false;
		}
		
		void clearPackageListOnNode(Node node)
		{
			synchronized(this.nodeTracking)
			{
				NodePackageTrackingItem tiItem = nodeTracking.get(node.getId());
				if (tiItem!=null)
				{
					tiItem.packageNames.clear();
				}
				
			}
		}
		
		//helper function to mark failed workitems to node failure table
		void markPackageFailedOnNode(DeployWorkItem diItemThatFailed)
		{
			synchronized(this.nodeTracking)
			{
				NodePackageTrackingItem tiItem = getNodeItem(diItemThatFailed.node);
				if (tiItem!=null){tiItem.packageFailed(diItemThatFailed);}
			}
		}
		
		void markPackageExistsOnNode(Node node,String packageName)
		{
			synchronized(this.nodeTracking)
			{
				NodePackageTrackingItem tiItem = nodeTracking.get(node.getId());
				if (tiItem==null) return;
			
				// Also drops a failed deploy of this package from the node's failure count.
				tiItem.packageExists(packageName);
				tiItem.timestamp=Calendar.getInstance().getTimeInMillis();
			}
		}
		
		void unmarkPackageExistsOnNode(Node node,String packageName)
		{
			synchronized(this.nodeTracking)
			{
				NodePackageTrackingItem tiItem = nodeTracking.get(node.getId());
				if (tiItem==null) return;
			
				if (tiItem.packageNames.contains(packageName))
				{
					tiItem.packageNames.remove(packageName);
					
				}
				tiItem.timestamp=Calendar.getInstance().getTimeInMillis();	
			}
		}
		
		//use cautiously if you know what you are doing
		void updateTrackingItemTimeForNode(Node node,Long newTimestamp)
		{
			// A null timestamp means now.
			if (newTimestamp==null) newTimestamp=Calendar.getInstance().getTimeInMillis();
			synchronized(this.nodeTracking)
			{
				NodePackageTrackingItem existingItem = nodeTracking.get(node.getId());
				if (existingItem!=null)
				{
					existingItem.timestamp=newTimestamp;
				}
			}
		}
		
		
		boolean timeToCheckNode(Long now,Node node)
		{
			if (now==null) now=Calendar.getInstance().getTimeInMillis();
			NodePackageTrackingItem existingItem = this.getNodeItem(node);
			if (existingItem==null)
			{
				return true;
			}
			else
			{
				// The setting is in seconds. The default 3600 gives 3,600,000 ms after the item's
				// timestamp. The timestamp only moves when a package is marked or unmarked, or
				// when the time is set explicitly.
				return (now>((existingItem.timestamp+((getIntSettingValue("NodeDeployCheckPeriod",ONE_HOUR_DELAY)*1000)))));
			}
		}
	}
	
	
	//Tracks the packages known on each node; a node appears in this table at most once.
	
	private final NodePackageTrackingItemHelper nodeTracker=new NodePackageTrackingItemHelper(5);
	
	
	
	class RuntimeDeployerWorker implements Runnable
	{
		@Override
	    public void run()
	    {

	        while (workisActive.get())
	        {
	        	// Catching Exception keeps the loop running after a failed item. That item is
	        	// then marked failed and added to workDoneQueue.
	        	DeployWorkItem dwItem = null;
	        	try  // prevent the worker thread from dying by unhandled exception
	        	{
	        		// take the next work item, or null if the queue is empty
			    	dwItem = workQueue.take();
			    	stats.setCurWorkList(workQueue.getQueueAsList());
			    	if (dwItem == null)
			    	{
			    		try
			    		{
				    		getApiInstance().getStats().setWorkerActive(false);
				    		//wait until for timeout period or notify...
				    		workQueue.waitHereTimeout(getIntSettingValue("DeployPackageWaitNotifyTimeout", 1));
			    		}
				    	catch (java.lang.InterruptedException e)
					    {
				    		//Terminate this thread if interrupted by stop or core shutdown
				    		if (_core.isShuttingDown()) {
								logger.info("Terminating idle deployment work");
					    	}
					    	// An interrupt ends the worker, whether from stop or core shutdown.
					    	return;
					    }
			    		stats.setCurWorkDoneList(workDoneQueue.getQueueAsList());
			    		continue;
			    	}
			    	else if (dwItem.isCancelled())
			    	{
			    		//set error to cancelled.
			    		dwItem.setTaskResultFailed("task cancelled");
			    		workDoneQueue.add(dwItem);
			    		continue;
			    	}

			    	getApiInstance().getStats().setWorkerActive(true);
			    	
			    	//deploy or undeploy the package on the node
			    	if (dwItem.isAddPackage())
					{
						// Before trying to get the actual package archive, find the runtime meta information
						RuntimeItem runtimeEtxproxy = _core.runtime().getRuntimeItem(dwItem.runtime.getProxy_package_id());
						if (runtimeEtxproxy==null)
						{
							logger.error("Runtime package {} no longer exists in Runtime table. Not able to deploy to node {}"
									, dwItem.runtime.getProxy_package_id(), dwItem.node.getNameAndPort());
							dwItem.setTaskResultFailed("runtime not available anymore");
							workDoneQueue.add(dwItem);
							continue;
						}

                        String zipname = _core.runtimePackages().getZipPackageNameByPlatform(dwItem.runtime.getProxy_package_id()
                                                        , dwItem.node.getPlatform());
                        if (zipname ==null) {
							logger.error("Runtime Zip package {} no longer exists or node platform {} " + 
												"does not match existing packages. Not able to deploy to node {}"
												, new Object[] { dwItem.runtime.getProxy_package_id(), dwItem.node.getPlatform(), dwItem.node.getNameAndPort() });
							dwItem.setTaskResultFailed("invalid runtime");
							workDoneQueue.add(dwItem);
							continue;
						}

						byte[] zipbytes = _core.runtimePackages().getZipFileData(zipname);
			
				        TXPMReplyFuture<TXPMReply> future = _core
						        	.getCoreNodesApi()
						        	.executeTXPM(QueryType.DeployPackage, dwItem.node)
						        	.params(runtimeEtxproxy, zipbytes)
						        	.run();

				        TXPMReply response;
				        // Timeouts and other failures become reply codes here, so every item ends
				        // up in workDoneQueue.
				        try {
				            response = future.getOrFail(getIntSettingValue("DeployPackageTimeout", 60),
				                    TimeUnit.SECONDS);
				        } catch (TXPMTimeoutException te) {
				            response = TXPMReply.TIMEOUT_REPLY;
				        } catch (RuntimeException re) {
				            response = TXPMReply.REJECTED_REPLY;
				        }
				        // PACKAGE_EXIST counts as success: the package is on the node either way.
				        if ((response.getReplyCode() == TXPMConstants.ReplyCode.SUCCESS) || 
				        		(response.getReplyCode() == TXPMConstants.ReplyCode.PACKAGE_EXIST))
				        {
				        	nodeTracker.markPackageExistsOnNode(dwItem.node,dwItem.runtime.getRuntime_version());
				        	dwItem.setTaskResultSuccess();
				        }
						else
						{
							// Each failed deploy adds to the node's failure count, which
							// canPackageDeployToNode checks against
							// StopDeployingToNodeAfterAttempts.
							nodeTracker.markPackageFailedOnNode(dwItem);
							dwItem.setTaskResultFailed(response.getReplyCode().toString());
							// Only DEPLOY_FAILED is audited. Timeouts and rejections are logged
							// and counted but not audited.
							if (response.getReplyCode() == TXPMConstants.ReplyCode.DEPLOY_FAILED) {
								_core.audit().logEvent(LogMessage.RUNTIME_DEPLOY_FAILED, 
										SecurityContext.getCurrentUserId(), 
										SecurityContext.getCurrentUserIP(), 
										dwItem.node != null ? dwItem.node.getId() : null,
										runtimeEtxproxy.getPackageId());
							}
						}

			            logger.info("Deploy {} to node {} -> {}", new Object[] {
							runtimeEtxproxy.getPackageId(), 
							dwItem.node.getNameAndPort(), 
							response.getReplyCode() });
					}
					else
					{
						//we have a delete package
						RuntimeItem pojoItem = new RuntimeItem();
						pojoItem.setPackageId(dwItem.runtime.getProxy_package_id());
						pojoItem.setVersion(dwItem.runtime.getRuntime_version());
					 	pojoItem.setTarget(1);

						TXPMReplyFuture<TXPMReply> future = _core
								.getCoreNodesApi()
								.executeTXPM(QueryType.UndeployPackage, dwItem.node)
								.params(pojoItem)
								.run();

					    TXPMReply response;
					    try 
					    {
					        response = future.getOrFail(getIntSettingValue("UndeployPackageTimeout", 10),
					                TimeUnit.SECONDS);
					    } 
					    catch (TXPMTimeoutException te) 
					    {
					     	response = TXPMReply.TIMEOUT_REPLY;
					    } 
					    catch (RuntimeException re) 
					    {
					        response = TXPMReply.REJECTED_REPLY;
					    }

					    // INVALID_PATH counts as success, since there is nothing left to remove.
					    // Any other reply code leaves the item's result unset.
					    if (response.getReplyCode() == TXPMConstants.ReplyCode.SUCCESS || 
					     		response.getReplyCode() == TXPMConstants.ReplyCode.INVALID_PATH) 
					    {
					       	nodeTracker.unmarkPackageExistsOnNode(dwItem.node,dwItem.runtime.getRuntime_version());
					       	dwItem.setTaskResultSuccess();
					    }

					    //use dwItem.runtime for runtime info
				        logger.info("Undeploy {} from node {} -> {}", new Object[] {
								dwItem.runtime.getProxy_package_id(), 
								dwItem.node.getNameAndPort(), 
								response.getReplyCode() });
					   }
                           				        
				     workDoneQueue.add(dwItem);
	        	}
	        	catch (Exception e)
	            {
				   logger.error("Exception during deployment work. {}", e.getMessage());
				   if (dwItem != null && !dwItem.isDone())
				   {
					   dwItem.setTaskResultFailed("Exception during deployment work: " + e.getMessage());
					   workDoneQueue.add(dwItem);
				   }
			    }
		    	stats.setCurWorkDoneList(workDoneQueue.getQueueAsList()); 
	        }
	   }
		
	}

	private List<RuntimeGuiItem> getRuntimeGUIList()
	{
		//check if there are any runtimes defined...
    	List<RuntimeGuiItem> allruntimes = _core.runtime().getActiveRuntimeGUIList();
		if (allruntimes == null) 
		{
			//we have no more runtimes defined if this is allowed then continue otherwise consider this undesirable
			// and return a null set so we do not distribute anything
			if (getIntSettingValue("AllowCompleteRemovalOfRuntimes",0)==0) 
			{
        		this.logger.warn("Warning runtimes are currently defined.  Proxy to Node deployment unnecessary.");
        		// processFromAnyHost returns at once when this gives null.
	    		return null;
			}
			else
			{
				this.logger.warn("Warning runtimes are currently defined.  Complete removal of all deployed runtimes enabled.");
				// An empty list makes every package found on a node unwanted, so the master queues
				// its removal unless a session still uses it.
				allruntimes=new ArrayList<RuntimeGuiItem>();
				return allruntimes;
			}		
		}
		else
		{
			return allruntimes;
		}	
	}
	
	//Helper Conversion Function for String APILEvel Numbers
	private static int convertProxyAPILevelStringToInteger (String apiLevel)
	{
		int returnIntAPILevel = 0;

        try {
            // Integer.parseInt throws NumberFormatException on null as well as on non-numeric
            // text, so both give 0. Two unparseable levels therefore compare as equal.
            returnIntAPILevel = Integer.parseInt(apiLevel);
        } catch (java.lang.NumberFormatException nf) {
            returnIntAPILevel=0;
        }
		return returnIntAPILevel;
	}

	
	private int getIntSettingValue(String settingName, int defaultValue)
	{
		// Settings are read on each call under the prefix "undoc.server.runtime.", for example
		// "undoc.server.runtime.WakeupDelay". The default applies when the setting is unset.
		return _core.getSettings().getUndocFlagInt("undoc.server.runtime."+settingName, defaultValue);
	}
    
   /**
    * Queues an urgent deployment of the given runtime package to the node; the worker processes it before
    * items of default priority.
    * If the node does not exist, no matching runtime is defined or the API levels do not match, the returned
    * future is already completed with an error in its TaskResult.
    * @param simplenode the node that we wish to deploy the package to
    * @param runtimeItem the runtime package that we wish to deploy
    * @return Future object.  This allows the caller to specify a timeout.  If errors occur in the process the
    * error string will get populated.
    */
	@Override
	public Future<TaskResult> urgentPackageDeploy(SimpleNode simplenode, RuntimeItem runtimeItem)
	{
		DeployWorkItem dwItem=null;
		Node onenode = _core.nodes().getNode(simplenode.getId());
		if (onenode == null)
		{
			// Items that fail here are returned already completed and are never queued, so a null
			// node or runtime never reaches the worker.
			dwItem = new DeployWorkItem(null,null);
			dwItem.setTaskResultFailed("Node does not exist");
			return dwItem;
		}
		//check if there are any runtimes defined...
		RuntimeGuiItem oneruntime=null;
    	List<RuntimeGuiItem> allruntimes = getRuntimeGUIList();
		if (allruntimes == null) 
		{
			dwItem = new DeployWorkItem(onenode,null);
			dwItem.setTaskResultFailed("No runtimes are defined");
			return dwItem;
		}
		else
		{
			//find the runtime
			for (RuntimeGuiItem item:allruntimes)
			{
				// Package ids are matched ignoring case. An urgent deploy skips the failure limit
				// and the check for a package already on the node.
				if (item.getProxy_package_id().compareToIgnoreCase(runtimeItem.getPackageId())==0)
				{
			        // check if the node is compatible with the runtime
					int rtAPILevel=convertProxyAPILevelStringToInteger(item.getProxyAPILevel());
					// The API level is taken from the SimpleNode passed in, not from the node
					// loaded from storage.
					int nodeAPILevel=convertProxyAPILevelStringToInteger(simplenode.getProxyApiLevel());
					if (rtAPILevel!=nodeAPILevel)
					{
						dwItem = new DeployWorkItem(onenode,null);
						dwItem.setTaskResultFailed("Runtime APILevel "+rtAPILevel+" is not compatible with provided node ("+nodeAPILevel+").");
						return dwItem;
					}
					oneruntime=item;
					dwItem = new DeployWorkItem(onenode,oneruntime);
					dwItem.priority++; //bump it up to get processed immediately before anything else that defaults to 0
					break;
				}
			}
		}
		// Reached when no runtime has this package id. The message is the same as when no runtimes
		// exist.
		if (dwItem == null)
		{
			dwItem = new DeployWorkItem(onenode,null);
			dwItem.setTaskResultFailed("No runtimes are defined");
			return dwItem;
		}
		
		// The work queue is created in start, so it must run before the add below. If already
		// started, it returns at once.
		this.start();
		//Now we only need to notify so that the worker can get started with the dwItem if it is not-already working
		// on one.
		workQueue.add(dwItem);
		workQueue.wakeNotifyAll();
		return dwItem;
	}
	
    @Override
    public RuntimeDeployerStats getStats() { return RuntimeDeployerStats.getInstance(); }
	
}
