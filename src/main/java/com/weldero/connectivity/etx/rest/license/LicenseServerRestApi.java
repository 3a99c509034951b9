/*
 * Exposes license-server operations to the REST layer: registering, unregistering and updating
 * license clients, handing out host licenses, allocating license counts to consumers, summarising
 * usage, and importing or exporting allocation history. Client-facing calls fetch the current
 * provider from LicenseProviderFactory on every call and act only when it is a Processor.
 * Otherwise they answer with a WrongTarget result, a forbidden error, or a null or empty value.
 * Allocation, consumer listing, the usage summary, history upload and usage export first check for
 * a MasterLicenseProvider. Core model objects are copied into the V2 REST types through BeanUtils,
 * with the master server's own entry shown as Local.
 */
package com.weldero.connectivity.etx.rest.license;

import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseProviderFactory;
import com.weldero.connectivity.etx.core.licensing.impl.HostLicense;
import com.weldero.connectivity.etx.core.licensing.impl.MasterLicenseProvider;
import com.weldero.connectivity.etx.core.licensing.impl.transport.Processor;
import com.weldero.connectivity.etx.core.licensing.impl.transport.Result;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.IDataColumnAware;
import com.weldero.connectivity.etx.core.model.LicenseAllocHistory;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.rest.RestApiErrors;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Provides common API for License Client rest interfaces
 */
public class LicenseServerRestApi extends RestApi {

    /**
     * Decodes the host twice: once for onRegister and, when forClient is set, once for
     * untouchLicenseConsumer. Unlike the LicenseClient overload, an AlreadyRegistered result is
     * returned as is rather than turned into a bad-request error.
     */
    @AllowOnlyWith({Permission.APICoreSettingUpdate})
    public Result register(String host, boolean forClient){
    	String ip = SecurityContext.getCurrentUserIP();
        Result result = null;
        // A malformed request gets a WrongTarget result, not an exception, so callers must inspect
        // the result's error.
        if(isInvalidRequest()){
            logger.warn("License client {} registration request received from {} has incorrect format",host,ip);
            return new Result(Result.Error.WrongTarget,null);
        }else {
        	LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
            if (lp instanceof Processor){
            	logger.debug("License client {} registration request received from {}",host,ip);
            	result = ((Processor)lp).onRegister(LicenseClient.decodeHost(host));
            	// Only client-initiated registrations call untouchLicenseConsumer, and the call
            	// runs whatever result onRegister gave, including an error.
            	if (forClient) {
            		core.admin().untouchLicenseConsumer(LicenseClient.decodeHost(host));
            	}
            }else {          	
                logger.debug("Can't process license client {} from {} registration request - License Server was not activated",host,ip);
                return new Result(Result.Error.WrongTarget,null);
            }
        }
        return result;
    }

    /**
     * Same flow as the host-string overload, but a missing Processor is stored in result instead
     * of being returned at once, so it also passes through the AlreadyRegistered check below.
     */
    @AllowOnlyWith({Permission.APICoreSettingUpdate})
    public Result register(LicenseClient licenseClient, boolean forClient){
    	String ip = SecurityContext.getCurrentUserIP();
        Result result = null;
        if(isInvalidRequest()){
            logger.warn("License client {} registration request received from {} has incorrect format",licenseClient.getHost(),ip);
            return new Result(Result.Error.WrongTarget,null);
        }else {
        	LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
            if (lp instanceof Processor){
            	logger.debug("License client {} registration request received from {}",licenseClient.getHost(),ip);
            	result = ((Processor)lp).onRegister(licenseClient);
            	if (forClient)
            		core.admin().untouchLicenseConsumer(licenseClient);
            }else {
                logger.debug("Can't process license client {} from {} registration request - License Server was not activated",licenseClient.getHost(),ip);
                result = new Result(Result.Error.WrongTarget,null);
            }
        }
        // For client registrations only, AlreadyRegistered becomes a bad-request error. A
        // WrongTarget from the malformed-request branch never reaches this check, because that
        // branch returns early.
        if (forClient && Result.Error.AlreadyRegistered == result.getError())
        	throwBadReqeustException(RestApiErrors.licenseClientAlreadRegistered.getText());
        return result;
    }

    /**
     * The force flag is passed unchanged to onUnregister, which decides what it means.
     */
    @AllowOnlyWith({Permission.APICoreSettingUpdate})
    public Result unregister(LicenseClient licenseClient, boolean force){
    	String ip = SecurityContext.getCurrentUserIP();
        Result result = null;
        if(isInvalidRequest()){
            logger.warn("License client {} un-registration request received from {} has incorrect format",licenseClient.getHost(),ip);
            return new Result(Result.Error.WrongTarget,null);
        }else {
        	LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
            if (lp instanceof Processor){
            	logger.debug("License client {} un-registration request received from {}",licenseClient.getHost(),ip);
            	result = ((Processor)lp).onUnregister(licenseClient, force);                
            }else {
                logger.debug("Can't process license client {} from {} un-registration request - License Server was not activated",licenseClient.getHost(),ip);
                result = new Result(Result.Error.WrongTarget,null);
            }
        }
        // NotRegistered maps to a bad-request error and isConnected to a forbidden error. Any
        // other error, WrongTarget included, is returned inside the Result. Both branches above
        // assign result, so the null check matters only if onUnregister returns null.
        if(result != null){
        	if (result.getError() == Result.Error.NotRegistered)
        		throwBadReqeustException(RestApiErrors.licenseClientNotRegistered.getText());
        	if (result.getError() == Result.Error.isConnected)
        		throwForbiddenException(RestApiErrors.licenseClientConnected.getText());
        }
        return result;
    }

    /**
     * Host-string form of unregister: it decodes the host and returns every Result unchanged, with
     * no mapping of NotRegistered or isConnected to HTTP errors.
     */
    @AllowOnlyWith({Permission.APICoreSettingUpdate})
    public Result unregister(String host, boolean force){
    	String ip = SecurityContext.getCurrentUserIP();
        Result result = null;
        if(isInvalidRequest()){
            logger.warn("License client {} un-registration request received from {} has incorrect format",host,ip);
            return new Result(Result.Error.WrongTarget,null);
        }else {
        	LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
            if (lp instanceof Processor){
            	logger.debug("License client {} un-registration request received from {}",host,ip);
            	result = ((Processor)lp).onUnregister(LicenseClient.decodeHost(host), force);                
            }else {
                logger.debug("Can't process license client {} from {} un-registration request - License Server was not activated",host,ip);
                result = new Result(Result.Error.WrongTarget,null);
            }
        }
        return result;
    }

    /**
     * Unlike register and unregister, a malformed request or a missing Processor here goes to
     * throwForbiddenException with an empty message instead of producing a WrongTarget result. The
     * provider is looked up before the format check.
     */
    @AllowOnlyWith({Permission.APICoreSettingUpdate})
    public HostLicense update(String host, int usage){
    	
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        String ip = SecurityContext.getCurrentUserIP();
        if(isInvalidRequest()){
            logger.warn("License client {} update request received from {} has incorrect format",host,ip);
            
            throwForbiddenException("");
        }
        if (lp instanceof Processor){
        	logger.debug("License client {} update request received from {}",host,ip);
        	return ((Processor)lp).update(LicenseClient.decodeHost(host), usage);
            
        }else{
            logger.debug("Can't process license client {} from {} update request - License Server was not activated",host,ip);
            
            throwForbiddenException("");
        }
       // The compiler treats throwForbiddenException as an ordinary call, so this return is needed
       // for the method to compile. Callers see null only if that call returns.
       return null;
        
    }

    
    /**
     * Same as the host-string update, but takes a LicenseClient that is already built.
     */
    @AllowOnlyWith({Permission.APICoreSettingUpdate})
    public HostLicense update(LicenseClient licenseClient, int usage){
    	
    	LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
    	String ip = SecurityContext.getCurrentUserIP();
		if (isInvalidRequest()) {
			logger.warn("License client {} update request received from {} has incorrect format",
					licenseClient.getHost(), ip);

			throwForbiddenException("");
		}
		if (lp instanceof Processor) {
			logger.debug("License client {} update request received from {}", licenseClient.getHost(), ip);
			return ((Processor) lp).update(licenseClient, usage);
		} else {
			logger.debug("Can't process license client {} from {} update request - License Server was not activated",
					licenseClient.getHost(), ip);
			throwForbiddenException("");
		}
		return null;

	}

    /**
     * A license is returned only for a registered consumer. An unknown client gets
     * notRegisteredLicenseConsumer with HTTP 403, raised with an explicit throw so the compiler
     * knows the branch ends.
     */
    @AllowOnlyWith({Permission.APICoreSettingRead})
    public HostLicense getLicense(String host){
    	String ip = SecurityContext.getCurrentUserIP();
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if (lp instanceof Processor){
            LicenseClient licenseClient = LicenseClient.decodeHost(host);
        	logger.debug("License client {} license request received from {}",host,ip);
            LicenseConsumer licenseConsumer = lp.getLicenseConsumer(licenseClient);
            if (licenseConsumer == null) {
                logger.debug("License client {} from {} is not registered yet!", host, ip);
                throw ApiErrors.notRegisteredLicenseConsumer.throwBusinessWithHttpError(HttpURLConnection.HTTP_FORBIDDEN);
            }
            // The stored consumer's id is copied onto the client before the touch. Any failure in
            // these two calls is logged and swallowed, so the license is still returned.
            try {
                licenseClient.setLicenseConsumerId(licenseConsumer.getId());
                lp.touchLicenseConsumer(licenseClient);
            } catch (Exception e) {
               logger.error("error",e);
            }
            // The license is requested for the host decoded again, not for the licenseClient
            // instance that received the consumer id above.
            return ((Processor)lp).license(LicenseClient.decodeHost(host));
        }else{
            logger.debug("Can't process license client {} from {} license request - License Server was not activated",host,ip);
            throwForbiddenException("");
        }
        return null;
    }

    /**
     * Same registration check and touch as the host-string form, but the license is looked up with
     * the same licenseClient that now carries the consumer id.
     */
    @AllowOnlyWith({Permission.APICoreSettingRead})
    public HostLicense getLicense(LicenseClient licenseClient){
    	String ip = SecurityContext.getCurrentUserIP();
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if (lp instanceof Processor){
            logger.debug("License client {} license request received from {}",licenseClient.getHost(),ip);
            LicenseConsumer licenseConsumer = lp.getLicenseConsumer(licenseClient);
            if (licenseConsumer == null) {
                logger.debug("License client {} from {} is not registered yet!", licenseClient.getHost(), ip);
                throw ApiErrors.notRegisteredLicenseConsumer.throwBusinessWithHttpError(HttpURLConnection.HTTP_FORBIDDEN);
            }
            try {
                licenseClient.setLicenseConsumerId(licenseConsumer.getId());
                lp.touchLicenseConsumer(licenseClient);
            } catch (Exception e) {
               logger.error("error",e);
            }
            return ((Processor)lp).license(licenseClient);
        }else{
            logger.debug("Can't process license client {} from {} license request - License Server was not activated",licenseClient.getHost(),ip);
            throwForbiddenException("");
        }
        return null;
    }

    /**
     * Carries no permission annotation. It returns null when the provider is not a Processor and
     * passes on whatever the provider returns otherwise; allocate and getLicenseConsumerV2 build
     * on it.
     */
    public LicenseConsumer getLicenseConsumer(LicenseClient licenseClient){
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if (lp instanceof Processor){
            return lp.getLicenseConsumer(licenseClient);
        }
        return null;
    }
    
    public LicenseConsumerV2 getLicenseConsumerV2(LicenseClient licenseClient){
        LicenseConsumer lc = getLicenseConsumer(licenseClient);
        return convertToLicenseConsumerV2(lc);
    }
    
    /**
     * When the provider is not a Processor, the result is an empty list with no error, so an
     * inactive license server looks the same as one with no licenses.
     */
    @AllowOnlyWith({Permission.APICoreSettingRead})
    public List<HostLicense> getLicenses(){
        List<HostLicense> result;
        String ip = SecurityContext.getCurrentUserIP();
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if (lp instanceof Processor){
            logger.debug("licenses request received from {}",ip);
            result =  ((Processor)lp).allLicenses();
        }else {
            logger.debug("Can't process licenses request from {} - License Server/client was not activated",ip);
            result = new ArrayList<HostLicense>();
        }
        return result;
    }

    private boolean isInvalidRequest(){
        boolean valid;
        // valid when called by the license app or with a security context
        valid = "license".equals(SecurityContext.getCurrentAppName()) || SecurityContext.get() != null;
        
        return !valid;
    }
    
    /**
     * The number text must parse as an int, the consumer must be registered, and the new count
     * must fit what is available. A number that fails to parse is rejected with the raw text
     * itself as the bad-request message.
     */
    @AllowOnlyWith(Permission.APICoreSettingUpdate)
    public LicenseConsumerV2 allocate(LicenseClient licenseClient, String number){
    	checkMasterLicenseProvider();

    	Integer allocated = null;
    	try{
    		allocated = Integer.valueOf(number);
    	}catch(Exception e){
    	    throwBadReqeustException(number);
    	}

    	LicenseConsumer licenseConsumer = getLicenseConsumer(licenseClient);
    	if (licenseConsumer == null) {
            throwBadReqeustException(RestApiErrors.licenseClientNotRegistered.getText());
        }
        // The consumer's current allocation is counted as free, since the new count replaces it.
        // Example: with 5 available and 3 currently allocated, requests up to 8 pass, while 9
        // fails with "exceed available licenses".
        int available = core.admin().getLicenseAvailable();
        if (available + licenseConsumer.getCurrentAllocated() < allocated)
            throwBadReqeustException("exceed available licenses");
        licenseConsumer.setAllocated(allocated);
        // A count of 0 switches the consumer to Dynamic allocation; any other accepted count makes
        // it Static.
        if (allocated == 0)
            licenseConsumer.setType(AllocationType.Dynamic);
        else
            licenseConsumer.setType(AllocationType.Static);
        // The consumer object is updated in memory first and only then passed to allocateLicenses.
        // The V2 view returned below is built from that same object.
        core.admin().allocateLicenses(licenseConsumer);

        return convertToLicenseConsumerV2(licenseConsumer);
	}

    
    /**
     * Fetches the current provider and returns what checkMasterLicenseProvider gives back for it,
     * typed as a MasterLicenseProvider.
     */
    public MasterLicenseProvider getMasterLicenseProvider(){
    	LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();

    	return checkMasterLicenseProvider(lp);
    	
    }
    
    /**
     * Converts each consumer returned by the master provider into its V2 REST form, keeping the
     * provider's order.
     */
    @AllowOnlyWith(Permission.APICoreSettingRead)
	public List<LicenseConsumerV2> getLicenseConsumers(){
    	LicenseProvider lp= getMasterLicenseProvider();
    	List<LicenseConsumer> consumers = ((MasterLicenseProvider) lp).getLicenseConsumers();
    	
    	List<LicenseConsumerV2> results = new ArrayList<LicenseConsumerV2>();
    	for (LicenseConsumer lc: consumers){
    		LicenseConsumerV2 licenseConsumerV2 = convertToLicenseConsumerV2(lc);
    		results.add(licenseConsumerV2);	    		
    	}
    	return results;
    }

    /**
     * Copies properties into a new LicenseConsumerV2 and then sets its IP address. A host equal to
     * host:MasterServer, in any letter case, is renamed Local and resolved through the server's
     * own hostname; any other host is resolved as stored.
     */
    private LicenseConsumerV2 convertToLicenseConsumerV2(LicenseConsumer lc){
    	LicenseConsumerV2 licenseConsumerV2 = new LicenseConsumerV2();
		BeanUtils.copyProperties(licenseConsumerV2, lc, true); 
		if (licenseConsumerV2.getHost().equalsIgnoreCase("host:MasterServer")){
			licenseConsumerV2.setHost("Local");
			licenseConsumerV2.setIpAddress(CoreUtils.resolve(core.getServerHostname()));
		}else
			licenseConsumerV2.setIpAddress(CoreUtils.resolve(licenseConsumerV2.getHost()));
		return licenseConsumerV2;
    }
	public void validateLicenseClient(String licenseClient) {
		checkMasterLicenseProvider();
		if ("host:MasterServer".equalsIgnoreCase(licenseClient)|| "Local".equalsIgnoreCase(licenseClient))
			return;
		if (ETXID.validate(licenseClient) == ETXID.Validity.Valid) {
			return;
		}
		URL url = CoreUtils.parseURL(licenseClient);
		if((url == null || (!StringUtils.isEmpty(url.getPath())) || url.getPort() == -1)){
			throwBadReqeustException(RestApiErrors.invalidServerUrl.getText(licenseClient));
		}
	}
	
	/**
	 * Installed counts only licenses with daysLeft above 0. In use is the sum of every consumer's
	 * usage, whatever its allocation type.
	 */
	@AllowOnlyWith(Permission.APICoreSettingRead)
	public LicenseUsageSummaryV2 getLicenseUsageSummary() {
		List<LicenseConsumerV2> licenseConsumers = getLicenseConsumers();

		int totalLicensesInstalled = 0;
		int totalLicensesInUse = 0;
		int totalLicensesFree = 0;
		QueryResult<LicenseData> licenses = core.admin().getLicenses(new Query());
		List<LicenseData> licenseData = licenses.getData();
		for (LicenseData license: licenseData){
			if(license.getDaysLeft()>0){
				totalLicensesInstalled += license.getCount();
			}
		}
		LicenseUsageSummaryV2 usage = new LicenseUsageSummaryV2();
		
		// The static total and the site counters are set only inside this block, so they are left
		// unset when the consumer list is null.
		if(licenseConsumers != null){
			int totalStaticLicensesAllocated = 0;
			int totalClientSites = licenseConsumers.size();
			int totalClientSitesConnected = 0;
			int totalClientSitesDisconnected = 0;
			
			for (LicenseConsumerV2 consumer: licenseConsumers){
				// Only Static consumers add to the static total, while usage and connection state
				// are counted for every consumer.
				if(AllocationType.Static == consumer.getType()){
					totalStaticLicensesAllocated += consumer.getAllocated();
				}

				totalLicensesInUse += consumer.getUsage();
				
				if (consumer.getConnected()){
					totalClientSitesConnected++;
				}
				else
					totalClientSitesDisconnected++;
			}
			usage.setTotalStaticLicensesAllocated(totalStaticLicensesAllocated);
			usage.setTotalClientSites(totalClientSites);
			usage.setTotalClientSitesConnected(totalClientSitesConnected);
			usage.setTotalClientSitesDisconnected(totalClientSitesDisconnected);
		}
		// Free is not clamped at zero. With 10 installed and consumers using 4 and 3, free is 3;
		// total usage of 12 would give -2.
		totalLicensesFree = totalLicensesInstalled-totalLicensesInUse;
		usage.setTotalLicensesInstalled(totalLicensesInstalled);
		usage.setTotalLicensesInUse(totalLicensesInUse);
		usage.setTotalLicensesFree(totalLicensesFree);
		return usage;
	}

	/**
	 * Buffers the uploaded stream into a temporary .zip file, because importLicenseAllocHistory
	 * takes a file path rather than a stream.
	 */
	@AllowOnlyWith(Permission.APICoreSettingUpdate)
    public com.weldero.connectivity.etx.core.model.Result<Integer> uploadLicenseAllocHistory(String siteId, InputStream inputStream) {
        checkMasterLicenseProvider();

        File tmpFile = null;
        try {
            tmpFile = createTempFile("incoming", "report", "report-", ".zip");
            // saveToFile's return value replaces tmpFile, so the finally block removes whichever
            // file was actually written.
            tmpFile = saveToFile(inputStream, tmpFile);
            com.weldero.connectivity.etx.core.model.Result<Integer> result = core.xSession().importLicenseAllocHistory(tmpFile.getAbsolutePath());
            // An import that reports an error becomes HTTP 400 carrying that error text. An
            // IOException while buffering or importing gets the same status with its own message.
            if (result.getError() != null) {
                throw ApiErrors.GeneralError.throwBusinessWithHttpError(HttpURLConnection.HTTP_BAD_REQUEST, result.getError());
            }
            return result;
        } catch (IOException e) {
            throw ApiErrors.GeneralError.throwBusinessWithHttpError(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage());
        } finally {
            // The temp file is removed on success and on every failure. tmpFile stays null only if
            // createTempFile itself fails.
            if (tmpFile != null) {
                CoreUtils.removeFileSilent(tmpFile);
            }
        }
    }

    /**
     * No master-provider check is made here. A null from the core is passed back as null, because
     * the converter creates a V2 object only for a non-null record.
     */
    @AllowOnlyWith(Permission.APICoreSettingRead)
    public LicenseAllocHistoryV2 getLastUploadedLicenseAllocHistory(String siteId) {
        LicenseAllocHistory result = core.xSession().getLastUploadedLicenseAllocHistory(siteId);
        return convertToLicenseAllocHistoryV2(result);
    }
    
    private LicenseAllocHistoryV2 convertToLicenseAllocHistoryV2(LicenseAllocHistory lah){
    	LicenseAllocHistoryV2 lahV2 = null;
    	if(lah != null) {
    		lahV2 = new LicenseAllocHistoryV2();
    		BeanUtils.copyProperties(lahV2, lah, true);
    	}
    	return lahV2;
    }

    /**
     * Passes the id filters and the from and to strings unchanged to getLicenseAllocHistories,
     * naming the licenseServer viewer, and returns the stream it produces.
     */
    @AllowOnlyWith(Permission.APIReportsRead)
    public InputStream getLicenseUsages(String siteId, String userId, String nodeId, String profileId, String from, String to) {
        checkMasterLicenseProvider();
        return getLicenseAllocHistories(IDataColumnAware.Viewer.licenseServer.name(), siteId, userId, nodeId, profileId, from, to);
    }

    
}
