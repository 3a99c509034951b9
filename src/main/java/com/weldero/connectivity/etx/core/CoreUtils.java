/*
 * Static helpers used across the server: lookups and merges over attribute lists keyed by id or by
 * case-insensitive name, version string parsing and comparison, date parsing, formatting and
 * report date ranges, host and URL normalization and validation, file hashing, compression and
 * extraction, folder copy and delete, and TLS contexts, socket factories and Jersey REST clients
 * that accept any certificate. The TLS and client objects live in static maps and volatile fields
 * filled under one reentrant lock with double-checked lookups, so each key is built once per
 * process. getDecompressInputStream picks the gzip or zip path by file extension; those paths
 * extract into a temporary folder or buffer in memory and hand back one stream. The date helpers
 * share the DateFormat constants, and adjustDateRange builds on roundHour, roundDay,
 * adjustTimeZone, midnight and nextMidnight.
 */
package com.weldero.connectivity.etx.core;

import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.daemons.ClusterManager;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.ClusterHost;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.DateDuration;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.XStart;
import com.weldero.connectivity.etx.core.model.attributes.Component;
import com.weldero.connectivity.etx.core.model.attributes.IAttribute;
import com.weldero.connectivity.etx.core.model.attributes.Meta;
import com.weldero.connectivity.etx.core.model.profile.Attr;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.rest.providers.JacksonContextResolver;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerURL;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
General utility class.

 *
 */
public class CoreUtils extends Utils{
	
    public static Logger logger = LoggerFactory.getLogger(CoreUtils.class);
    /**
     * Assigned only by getInstance, which creates it lazily while holding the class lock.
     */
    private static CoreUtils _singleton;
    /**
     * Shared formatters; the seconds-level pattern is the default used by parseDate, formatDate
     * and adjustTimeZone, so round-trips through it drop milliseconds.
     */
    public static final DateFormat DATEFORMAT_YYYYMMDDHHMMSS = new DateFormat( "yyyy-MM-dd HH:mm:ss" );
    public static final DateFormat DATEFORMAT_YYYYMMDDHHMM = new DateFormat( "yyyy-MM-dd HH:mm" );
    public static final DateFormat DATEFORMAT_YYYYMMDD = new DateFormat( "yyyy-MM-dd" );
    public static final DateFormat DATEFORMAT_HHMMSSSSS = new DateFormat( "HH:mm:ss.SSS" );
    
    
    /**
     * Cache of trust-all contexts keyed by the text of enableLog followed by the protocol, for
     * example "falseTLS" or "trueTLSv1.2", so verbose and quiet contexts for the same protocol are
     * kept apart.
     */
    public static ConcurrentHashMap<String, SSLContext> SSLCONTEXTS_TRUST_ALL = new ConcurrentHashMap<String, SSLContext>();
    /**
     * Keyed by protocol alone, because getSSLSocketFactoryTrustAll always builds from the
     * non-logging context.
     */
    private static ConcurrentHashMap<String, SSLSocketFactory> SSLSOCKETFACTORIES_TRUST_ALL = new ConcurrentHashMap<String, SSLSocketFactory>();
    /**
     * Volatile because getClient reads these outside the lock before its double-checked creation;
     * each one is built at most once and then reused.
     */
    private static volatile Client REST_CLIENT, REST_CLIENT_TRUST_ALL;
    /**
     * Returns true for every host and session, so a certificate whose name does not match the host
     * is not rejected on connections given this verifier.
     */
    private static HostnameVerifier HOSTNAME_VERIFIER_TRUST_ALL = new HostnameVerifier() {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		} };
		
	/**
	 * Both check methods return without throwing, so every client and server chain is accepted;
	 * the empty issuer list requests no particular client CA.
	 */
	private static final TrustManager TRUST_MANAGER = new X509TrustManager(){

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}};
		
	/**
	 * Accepts every chain like TRUST_MANAGER but logs the server leaf certificate at debug level.
	 * getTrustManagers picks this variant when logging is asked for.
	 */
	private static final TrustManager TRUST_MANAGER_VERBOSE = new X509TrustManager(){

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				// Only chain[0], the leaf, is fingerprinted with SHA-256 and logged along with its
				// subject, auth type and signature algorithm. A digest or encoding failure is
				// rethrown unchecked, so the check fails instead of passing silently.
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.reset();
				md.update(chain[0].getEncoded());
				logger.debug("|! SSL CERTIFICATE: {}; AUTH TYPE: {} / {}; FINGERPRINT: {}", chain[0].getSubjectDN(), authType, chain[0].getSigAlgName(), Crypto.bytesToHex(md.digest()));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}};
		
	/**
	 * One lock guards every lazy cache in this class. It is reentrant, which
	 * getSSLSocketFactoryTrustAll relies on when it calls getSslContextTrustAll while already
	 * holding it; a non-reentrant lock would deadlock there.
	 */
	private static Lock trustAllLock = new ReentrantLock();
	
    /**
     * Both timeouts are in seconds and are multiplied by 1000 in getClient, because the Jersey
     * properties take milliseconds, giving 8000 ms each.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 8; // sec
    private static final int DEFAULT_READ_TIMEOUT = 8;  // sec
    
    /**
     * Lazily creates the shared instance under the class monitor, so concurrent first calls still
     * get one object; the read after the block returns the value set inside it.
     */
    public static CoreUtils getInstance() {
    	synchronized ( CoreUtils.class ) {
			if ( _singleton == null ) {
				_singleton = new CoreUtils();
			}
		}
    	return _singleton;
    }
    
	/**
	 * Streams the file through an MD5 digest in 4096-byte chunks and returns the 16 raw digest
	 * bytes, or null when the file cannot be opened or read or the algorithm is missing.
	 */
	public static byte[] createChecksum(String filename) {
		InputStream fis = null;
		try {
			fis = new FileInputStream(filename);
			byte[] buffer = new byte[4096];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			do {
				// A read returns -1 only at end of stream; a zero-byte read adds nothing because
				// of the greater-than-zero test, and the loop keeps going.
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
			return complete.digest();
		} catch (IOException ioe) {
			return null;
		} catch (SecurityException se) {
			return null;
		} catch (NoSuchAlgorithmException nse) {
			return null;
		} finally {
			// The stream is closed whether the digest succeeded or not; a failure while closing is
			// ignored so it cannot replace the returned result.
			if (fis != null) {
				try{fis.close();}catch(IOException e){}
			}
		}
	}
	
	/**
	 * Delegates entirely to the shared sanitizer policy; that policy decides which tags and
	 * attributes survive.
	 */
	public static String sanitizeHtml(String untrustedHTML){
		return HtmlSanitizerPolicy.POLICY_DEFINITION.sanitize(untrustedHTML);
	}
	
	
	/**
	 * Turns the MD5 bytes from createChecksum into lowercase hex, two characters per byte, or
	 * returns an empty string when the checksum is null.
	 */
	public static String calculateFileHash (String filename){
	    byte[] b = createChecksum(filename);
	    String result = "";
	    if (b != null){
	        for (byte aB : b) {
	            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
	            // keep zero padding; for example, byte 0x0a gives 10 + 256 = 266, which is "10a"
	            // in hex and becomes "0a".
	            result += Integer.toString( ( aB & 0xff ) + 0x100, 16).substring( 1 );
	        }
	    }
	    return result;
	}
    
    /**
     * Returns the first entry whose name matches ignoring case; an empty name or a null or empty
     * list yields null.
     */
    public static XStart getXStartByName(List<XStart> xStarts, String xstartName){
    	if (StringUtils.isEmpty(xstartName)) return null;
    	if (xStarts != null && xStarts.size() > 0){
    		for (XStart xStart:xStarts){
    			if (xstartName.equalsIgnoreCase(xStart.getName())){
    				return xStart;
    			}
    		}
    	}
    	return null;
    }
    
    /***
     * Search attribute by id in the attribute list
     * @param attributeEntityList
     * @param id
     * @return attribute value
     */
    public static String getAttributeValue (List<AttributeEntity> attributeEntityList, int id ) {
        // A linear scan that returns the value of the first entity with the given id; later
        // duplicates are never reached.
        if (attributeEntityList == null || attributeEntityList.size() == 0) return null;
        for (AttributeEntity ae : attributeEntityList){
            if (id == ae.getId()){
                return ae.getValue();
            }
        }
        return null;
    }
    
    
    /***
     * Search attribute by name in the attribute list
     * @param attributeEntityList
     * @param attrName
     * @return attribute value
     */
    public static String getAttributeValue (List<AttributeEntity> attributeEntityList, String attrName ) {
    	// An empty name returns null before the list is looked at; matching ignores case and stops
    	// at the first hit.
    	if (StringUtils.isEmpty(attrName)) return null;
        if (attributeEntityList == null || attributeEntityList.size() == 0) return null;
        for (AttributeEntity ae : attributeEntityList){
            if (attrName.equalsIgnoreCase(ae.getName())){
                return ae.getValue();
            }
        }
        return null;
    }
    
    
    /**
     * Builds a screen size label from the attribute flags. A CustomSize of "1" wins over
     * FullScreen, and FullScreen wins over the plain Width and Height.
     */
    public static String calculateScreenSize (List<AttributeEntity> screenData) {
        String entity;
        entity = getAttributeValue(screenData, Meta.CustomSize.name());
        // In custom mode, a missing width or height falls through to the final empty string rather
        // than to "current".
        if ("1".equals(entity)) {
            String width = getAttributeValue(screenData, Meta.CustomWidth.name());
            String height = getAttributeValue(screenData, Meta.CustomHeight.name());
            if (width != null && height != null) {
                return width + "x" + height;
            }
        } else {
        	entity = getAttributeValue(screenData, Meta.FullScreen.name());
            if ("1".equals(entity)) {
                return "full";
            } else {
                String width = getAttributeValue(screenData, Meta.Width.name());
                String height = getAttributeValue(screenData, Meta.Height.name());
                // A missing or zero dimension means no fixed size, so for example Width "0" with
                // Height "768" gives "current", while Width "1024" with Height "768" gives
                // "1024x768".
                if (width==null || height==null || "0".equals(width) || "0".equals(height)){
                    return "current";
                }else if (width != null && height != null) {
                        return width + "x" + height;
                }
            }
        }
        return "";
    }
    
    /**
     * Keeps only the attributes whose profile id equals xAppId and then applies the single-list
     * rule. xAppId must not be null whenever the list has entries, since equals is called on it.
     */
    public static String calculateScreenSize (ETXID xAppId, List<AttributeEntity> screenDatas) {
    	List<AttributeEntity> screenData = new ArrayList<AttributeEntity>();
    	if (screenDatas != null) {
    		for (AttributeEntity ae : screenDatas){
    			if (xAppId.equals(ae.getProfileId())) {
    				screenData.add(ae);
    			}
    		}
    	}
        return calculateScreenSize (screenData);
    }
    
    
    /***
     * Search attribute by name in the attribute list
     * @param attributeEntityList
     * @param attrName
     * @return attribute value or null if does not exists
     */
    public static String getAttrValue (List<Attr> attributeEntityList, String attrName ) {
    	// Same lookup rule as getAttributeValue, but over profile Attr objects: case-insensitive
    	// name, first match wins.
    	if (StringUtils.isEmpty(attrName)) return null;
        if (attributeEntityList == null || attributeEntityList.size() == 0) return null;
        for (Attr ae : attributeEntityList){
            if (attrName.equalsIgnoreCase(ae.getName())){
                return ae.getValue();
            }
        }
        return null;
    }
    
    /***
     * Set the value of the first attribute with the given name in the attribute list
     * @param attributeEntityList
     * @param attrName
     * @param attrValue
     * @return always null
     */
    public static String putAttributeValue (List<AttributeEntity> attributeEntityList, String attrName, String attrValue) {
    	// Changes the value of the first entity matching the name ignoring case and leaves any
    	// later duplicates alone. Nothing is added when no entity matches, and the return value is
    	// null on every path.
    	if (StringUtils.isEmpty(attrName)) return null;
        if (attributeEntityList == null || attributeEntityList.size() == 0) return null;
        for (AttributeEntity ae : attributeEntityList){
            if (attrName.equalsIgnoreCase(ae.getName())){
                ae.setValue(attrValue);
                break;
            }
        }
        return null;
    }

    
    /***
     * Search attribute by name in the attribute list
     * @param attributeEntityList
     * @param attrName
     * @return attribute entity or null if does not exists
     */
    public static AttributeEntity getAttribute (List<AttributeEntity> attributeEntityList, String attrName ) {
    	// Returns the entity object itself, so a caller that changes it changes the list element
    	// as well.
    	if (StringUtils.isEmpty(attrName)) return null;
        if (attributeEntityList == null || attributeEntityList.size() == 0) return null;
        for (AttributeEntity ae : attributeEntityList){
            if (attrName.equalsIgnoreCase(ae.getName())){
                return ae;
            }
        }
        return null;
    }
    
    /***
     * Search attribute by id in the attribute list
     * @param attributeEntityList
     * @param attrId
     * @return attribute entity or null if does not exists
     */
    public static AttributeEntity getAttribute (List<AttributeEntity> attributeEntityList, int attrId) {
    	// Negative ids are rejected at once; id 0 is still searched.
    	if (attrId < 0) return null;
        if (attributeEntityList == null || attributeEntityList.size() == 0) return null;
        for (AttributeEntity ae : attributeEntityList){
            if (ae.getId() == attrId){
                return ae;
            }
        }
        return null;
    }
    
    
    /***
     * Merge attributes
     * @param orignalAttributes
     * @param overrideOrAppendAttributes
     * @return merged attribute list
     */
    public static List<AttributeEntity> mergeAttibutes(List<AttributeEntity> orignalAttributes, List<AttributeEntity> overrideOrAppendAttributes ){
    	// Entities are keyed by id, so one from the second list replaces an original with the same
    	// id, and duplicate ids inside one list collapse to the last one.
    	ConcurrentHashMap<Integer, AttributeEntity> mergeMap = new ConcurrentHashMap<Integer, AttributeEntity>();
    	if (orignalAttributes != null && orignalAttributes.size() > 0){
        	for (AttributeEntity ae : orignalAttributes){
        		mergeMap.put(ae.getId(), ae);
        	}
    	}

		if (overrideOrAppendAttributes != null && overrideOrAppendAttributes.size() > 0){
			for (AttributeEntity ae : overrideOrAppendAttributes){
				mergeMap.put(ae.getId(), ae);
			}
		}
    	
    	// The result is built from the map's values, so its order follows the map's iteration and
    	// not the order of either input list.
    	return Collections.list(Collections.enumeration(mergeMap.values()));
    }
    
    
    /**
     * The reverse of mergeAttibutes: originals keep their values, and an entity from the second
     * list is added only when no entity with its id is present yet.
     */
    public static List<AttributeEntity> appendAttibutes( List<AttributeEntity> orignalAttributes, List<AttributeEntity> appendIfNotExistsAttributes ){
    	ConcurrentHashMap<Integer, AttributeEntity> resultMap = new ConcurrentHashMap<Integer, AttributeEntity>();
    	if (orignalAttributes != null && orignalAttributes.size() > 0){
    		for (AttributeEntity ae : orignalAttributes){
    			resultMap.put(ae.getId(), ae);
    		}
    	}
    	
    	if (appendIfNotExistsAttributes != null && appendIfNotExistsAttributes.size() > 0){
			for (AttributeEntity ae : appendIfNotExistsAttributes){
				if (resultMap.get(ae.getId()) == null){
					resultMap.put(ae.getId(), ae);
				}
			}
    	}
    	return Collections.list(Collections.enumeration(resultMap.values()));
    }
    
    /**
     * Fills gaps from the Meta definitions: for every Meta of the given component with a positive
     * id and no entity yet, it adds a new entity carrying the id, name and default value. Entities
     * already present are never changed.
     */
    public static List<AttributeEntity> appendMissedAttibutes(List<AttributeEntity> orignalAttributes, Component component ){
    	ConcurrentHashMap<Integer, AttributeEntity> resultMap = new ConcurrentHashMap<Integer, AttributeEntity>();
    	if (orignalAttributes != null && orignalAttributes.size() > 0){
    		for (AttributeEntity ae : orignalAttributes){
    			resultMap.put(ae.getId(), ae);
    		}
    	}
    	
			for (Meta meta : Meta.values()) {
				if (meta.getComponent() == component && meta.getId() > 0 && resultMap.get(meta.getId()) == null) {
					AttributeEntity ae = new AttributeEntity();
					ae.setIdByMeta(meta);
					ae.setId(meta.getId());
					ae.setName(meta.name());
					ae.setValue(meta.getDefValue());
					resultMap.put(meta.getId(), ae);
				}
			}
    	
    	return Collections.list(Collections.enumeration(resultMap.values()));
    }
    
    /**
     * Wraps the single attribute in a list and merges it, so it replaces any existing entity with
     * the same id; the result is a new list in map order.
     */
    public static List<AttributeEntity> addAttibute(List<AttributeEntity> exstingAttributes, AttributeEntity newAttribute ){
    	List<AttributeEntity>  overrideOne = new ArrayList<AttributeEntity>();
		overrideOne.add(newAttribute);
		return mergeAttibutes(exstingAttributes, overrideOne);
    }
    
    /**
     * Works for any IAttribute subtype; it returns the first element whose name matches ignoring
     * case, typed as the interface.
     */
    public static IAttribute getIAttribute (List<? extends IAttribute> attributeEntityList, String attrName ) {
    	if (StringUtils.isEmpty(attrName)) return null;
        if (attributeEntityList == null || attributeEntityList.size() == 0) return null;
        for (IAttribute ae : attributeEntityList){
            if (attrName.equalsIgnoreCase(ae.getName())){
                return ae;
            }
        }
        return null;
    }
    
    /**
     * Splits on dots and returns the first part; "3.1.7" gives "3", and a string with no dots
     * comes back whole.
     */
    public static String getMajorVersion(String version) {
    	if (StringUtils.isEmpty(version)) return "";
        String[] versionNumbers = version.split("\\.");
        if (versionNumbers.length >= 1) {
            return versionNumbers[0];
        }
        return "";
    }
    
    /**
     * Returns the first two dotted parts, for example "3.1" from "3.1.7", or an empty string when
     * there is only one part.
     */
    public static String getMinorVersion(String version) {
    	if (StringUtils.isEmpty(version)) return "";
        String[] versionNumbers = version.split("\\.");
        if (versionNumbers.length >= 2) {
            return versionNumbers[0] + "." + versionNumbers[1];
        }
        return "";
    }
    
    public static String getRevisionVersion(String version) {
    	if (StringUtils.isEmpty(version)) return "";
        String[] versionNumbers = version.split("\\.");
        if (versionNumbers.length >= 3) {
            return versionNumbers[0] + "." + versionNumbers[1] + "." + versionNumbers[2];
        }
        return "";
    }    
    
    /**
     * Parses the first dotted part as an integer; an empty input or a non-numeric part such as
     * "x.1" gives -1.
     */
    public static Integer getVersionMajor(String version) {
    	if (StringUtils.isEmpty(version)) return -1;
        String[] versionNumbers = version.split("\\.");
        if (versionNumbers.length >= 1) {
          try {
             return Integer.valueOf(versionNumbers[0]);
          } catch (Exception e) {
          }
        }
        return -1;
    }    
    
    /**
     * Parses the second dotted part as an integer; "3.12.0" gives 12, and a missing or non-numeric
     * part gives -1.
     */
    public static Integer getVersionMinor(String version) {
    	if (StringUtils.isEmpty(version)) return -1;
        String[] versionNumbers = version.split("\\.");
        if (versionNumbers.length >= 2) {
           try {
              return Integer.valueOf(versionNumbers[1]);
           } catch (Exception e) {
           }
        }
        return -1;
    }    
    
    /**
     * Returns 1, 0 or -1 by comparing dotted parts numerically from left to right, and -2 when the
     * versions cannot be compared. Null counts as empty, and texts equal ignoring case return 0
     * before any parsing.
     */
    public static int compareVersion(String version1, String version2) {
    	if (version1 == null) version1 = "";
    	if (version2 == null) version2 = "";
    	if (version1.equalsIgnoreCase(version2)) return 0;
    	String[] version1Numbers = version1.split("\\.");
    	String[] version2Numbers= version2.split("\\.");
    	// Versions with different part counts are not padded: "1.2" against "1.2.0" gives -2, not
    	// 0.
    	if (version1Numbers.length != version2Numbers.length) return -2;
    	try{
    		for (int i=0;i<version1Numbers.length; i++){
    			// Parts are compared as numbers, so "1.2" against "1.10" gives -1; any non-numeric
    			// part turns the whole result into -2.
    			int ver1 = Integer.valueOf(version1Numbers[i]);
    			int ver2 = Integer.valueOf(version2Numbers[i]);
    			if (ver1 > ver2) return 1;
    			if (ver1 < ver2) return -1;
    		}
    	}catch(Exception e){
    		return -2;
        }
    	return 0;
   }
    
    /**
     * Treats each record as a pair, with record[0] as the case-insensitive key and record[1] as
     * the value. A record shorter than two elements throws inside the loop, and the catch then
     * ends the whole search with null even if a later record matches.
     */
    public static String getReportValue(List<String[]> report, String reportkey){
    	if (StringUtils.isEmpty(reportkey)) return null;
        if (report == null || report.size() == 0) return null;
        try {
            for (String[] record : report) {
                if (reportkey.equalsIgnoreCase(record[0])) {
                    return record[1];
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Tries to open a TCP connection on the given port at 0.0.0.0. A successful connection means
     * something is listening, so the result is false; any IOException, such as a refused
     * connection, counts as available. A non-numeric port throws NumberFormatException, which is
     * not caught.
     */
    public static boolean isAvailablePort(String port){
		  try{
              InetAddress address = InetAddress.getByName("0.0.0.0");
              new Socket(address, Integer.valueOf(port)).close();
              return false;
          }catch( IOException e ){
              return true;
          }
    }

	/**
	 * parse date with timezone
	 * 
	 * @param date
	 * @param fromTZ
	 * @param toTZ
	 * @return
	 */
	public static Date parseDate(String date, TimeZone fromTZ, TimeZone toTZ) {
		// Parses with the seconds-level pattern in fromTZ and converts to toTZ as DateFormat
		// defines it.
		return DATEFORMAT_YYYYMMDDHHMMSS.parse(date, fromTZ, toTZ);
	}

	public static Date parseDate(String date) throws DateTimeParseException {
		// Uses the seconds-level pattern; malformed input surfaces as DateTimeParseException.
		return DATEFORMAT_YYYYMMDDHHMMSS.parse(date);
	}

	public static Date parseDate(DateFormat df, String date) throws DateTimeParseException {
		// Lets the caller choose the pattern, for example DATEFORMAT_YYYYMMDD for date-only
		// strings.
		return df.parse(date);
	}

	/**
	 * A null date becomes an empty string; the time zone is passed to DateFormat as given.
	 */
	public static String formatDate(Date date, TimeZone toTZ) {
		if (date == null)
			return "";
		return DATEFORMAT_YYYYMMDDHHMMSS.format(date, toTZ);
	}
	
	public static String formatDate(DateFormat df, Date date, TimeZone toTZ) {
		// Unlike the two-argument overload, a null zone is replaced by the JVM default before
		// formatting.
		if(toTZ == null) {
			toTZ = TimeZone.getDefault();
		}
		if (date == null)
			return "";
		return df.format(date, toTZ);
	}
	
	/**
	 * Round-trips the date through text: it is formatted in the JVM default zone and parsed back
	 * with the from and to zones, so milliseconds are lost along the way.
	 */
	public static Date adjustTimeZone(Date date, TimeZone timeZoneFrom, TimeZone timeZoneTo) {
		if (date == null) {
			return null;
		}

		String formattedDate = formatDate(date, TimeZone.getDefault());
		return parseDate(formattedDate, timeZoneFrom, timeZoneTo);
	}

	public static String getKeyValue(List<KeyValuePair> keyValuePairs ,  String key){
		// Matching ignores case and returns the first pair found; a null key never matches,
		// because equalsIgnoreCase(null) is false.
		if (keyValuePairs == null || keyValuePairs.size() == 0) return null;
		for (KeyValuePair keyValuePair : keyValuePairs){
			if (keyValuePair.getKey().equalsIgnoreCase(key)){
				return keyValuePair.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Joins the parameters with the fixed marker "Og==" placed before each one, so {"a","b"} gives
	 * "Og==aOg==b"; a null or empty array gives an empty string.
	 */
	public static String encodeParams(String[] params) {
		StringBuilder sb = new StringBuilder();
		if (params != null && params.length > 0) {
			for (Object param : params) {
				sb.append("Og==").append(param);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns true only when every declared, non-excluded field of the object's class is null and,
	 * if so, every such field of its direct superclass as well. Ancestors further up are not
	 * examined, and a null object throws.
	 */
	public static boolean checkNull(Object object, HashSet<String> excludes) throws IllegalAccessException {
		Field[] fields = object.getClass().getDeclaredFields();
		boolean nullObject = checkNull(object, fields, excludes);
		if (!nullObject)
			return nullObject;
		if (object.getClass().getSuperclass() != null) {
			nullObject = checkNull(object, object.getClass().getSuperclass().getDeclaredFields(), excludes);
		}
		return nullObject;
	}
	
	/**
	 * Makes each field accessible and stops at the first non-null value. Static fields are
	 * included, since getDeclaredFields returns them and get works for them.
	 */
	public static boolean checkNull(Object object, Field[] fields, HashSet<String> excludes) throws IllegalAccessException{
		boolean nullObject = true;
		for(Field f : fields) {
	      f.setAccessible(true);
	      if (!(excludes != null && excludes.contains(f.getName())) ) {
	    	  if (f.get(object) != null) {
	    		  nullObject = false;
	    		  break;
	    	  }
	      }
	  }
		return nullObject;
	}
	
	/**
	 * @param url string
	 * @return URL
	 */
	public static URL parseURL(String url){
		// Null input and a malformed URL both give null; callers such as trimUrl rely on that
		// instead of catching exceptions.
		URL theUrl = null;
		try{
			
			if (url != null){
				theUrl = new URL(url);
			}
		}
		catch(Exception e){
			return null;
		}

		return theUrl;
	}
	
	public static String toUrl(URL url){
		if (url != null){
			return url.getProtocol() + "://" + url.getHost()+":"+url.getPort();
		}
		return "";
	}
	
	/**
	 * Reduces a URL to its scheme, host and port form; if parsing fails, the original string is
	 * returned unchanged.
	 */
	public static String trimUrl(String url){
		if (url != null){
			try{
				URL theUrl = CoreUtils.parseURL(url);
				String trimedUrl = toUrl(theUrl);
				if (!StringUtils.isEmpty(trimedUrl)){
					return trimedUrl;
				}
			}catch(Exception e){
			}
		}
		return url;
	}
	
	public static boolean isValidUrlPath(URL url, String... availablePaths) {
	    // With no allowed paths every URL passes. Otherwise the path must equal one entry exactly,
	    // or both the entry and the URL path must be empty.
	    if (availablePaths == null || availablePaths.length == 0) return true;
	    for (String path : availablePaths) {
	      if (path.equals(url.getPath()) || (StringUtils.isEmpty(path) && StringUtils.isEmpty(url.getPath()) )) {
	        return true;
	      }
	    }
	    return false;
	  }
	
	public static boolean isLocalHost(String host) {
		if (host == null)
			return false;
		// The scheme is chosen only by whether the text starts with "https"; anything else is
		// compared against the http base URL.
		CoreConstants.SCHEME scheme = host.toLowerCase().startsWith("https") ? CoreConstants.SCHEME.https : CoreConstants.SCHEME.http;
		if (host.equalsIgnoreCase(trimUrl(ServerURL.getBaseURL(ServerFactory.getInstance().getServerSettings(),
				"/admin", scheme)))) {
			return true;
		}
		if (host.equalsIgnoreCase(
				trimUrl(ServerURL.getBaseURL(ServerFactory.getInstance().getServerSettings(), "/", scheme)))) {
			return true;
		}
		return false;
	}
	
	 /**
	  * Only the exact uppercase escapes for the two angle brackets are restored; every other
	  * percent escape, including lowercase forms, is left as it is.
	  */
	 public static String decodeXML(String xml) {
		  	xml = xml.replace("%3C", "<");
		  	xml = xml.replace("%3E", ">");
		    return xml;
		 }
	
	/**
	 * Resolves a host, URL or host:port string to an IP address string, or returns null when it
	 * cannot be resolved or is only numeric.
	 */
	public static String resolve(String host){
		try{
			if (host != null && host.indexOf(":") > 0){
				int index = host.indexOf("//");
				if (index > 0) host = host.substring(index + 2);
				
				if (host.indexOf("[") < 0){
					// Only text without brackets and with at most one colon is cut at the colon,
					// so "myhost:8080" becomes "myhost", while an unbracketed IPv6 address with
					// several colons is kept whole.
					String[] parts  =  host.split(":");
					if (parts.length <= 2) host = parts[0];
				}
				
			}
			// The lookup runs before the numeric checks below, so a lookup failure also ends in
			// null through the outer catch.
			InetAddress address = InetAddress.getByName(host);  
			// Purely numeric or partial dotted numeric hosts are not treated as resolvable
			try{
				// A bare integer such as "3232235777" would resolve as an address, so it is
				// rejected here.
				Integer.parseInt(host);
				return null;
			}catch(Exception e1){

			}
			try{
				// Two or three all-numeric dotted parts, such as "10.1", also give null; four
				// parts, like a full IPv4 address, go on to return the resolved address.
				String[] ipAddr = host.split("\\.");
				if (ipAddr.length > 1 && ipAddr.length < 4){
					for (String num : ipAddr){
						Integer.parseInt(num);
					}
					return null;
				}
			}catch(Exception e1){}

			return address.getHostAddress();
		}catch(Exception e){
			}
		return null;
	}


	/**
	 * Returns a Calendar at 00:00:00.000 of the date's day in the JVM default zone; a null date
	 * gives null.
	 */
	public static Calendar trimDateHours(Date date){
		if (date != null){
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal;
		}
		return null;
	}

	/**
	 * Returns the start of the next calendar day in the given zone, or the JVM default when tz is
	 * null; for example, 23:30 on a Tuesday becomes 00:00 on Wednesday.
	 */
	public static Date nextMidnight(Date date, TimeZone tz) {
		if (date != null) {
			if (tz == null) {
				tz = TimeZone.getDefault();
			}
			LocalDate localDate = date.toInstant().atZone(tz.toZoneId()).toLocalDate();
			LocalDateTime localDateTime = LocalDateTime.of(localDate, LocalTime.MIDNIGHT);
			// The day is added to the local date-time before the zone is attached, so the result
			// is the next calendar midnight, not a fixed 24 hours after this midnight.
			localDateTime = localDateTime.plusDays(1);
			return Date.from(localDateTime.atZone(tz.toZoneId()).toInstant());
		}
		return null;
	}

	/**
	 * Returns the start of the same calendar day in the zone, or in the JVM default zone when tz
	 * is null.
	 */
	public static Date midnight(Date date, TimeZone tz) {
		if (date != null) {
			if (tz == null) {
				tz = TimeZone.getDefault();
			}
			LocalDate localDate = date.toInstant().atZone(tz.toZoneId()).toLocalDate();
			LocalDateTime localDateTime = LocalDateTime.of(localDate, LocalTime.MIDNIGHT);
			return Date.from(localDateTime.atZone(tz.toZoneId()).toInstant());
		}
		return null;
	}
	
	public static ZonedDateTime roundHour(ZonedDateTime zonedDateTime) {
		// Drops minutes and smaller units while keeping the zone; 14:37:12 becomes 14:00:00.
		zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.HOURS);
		return zonedDateTime;
	}

	public static ZonedDateTime roundDay(ZonedDateTime zonedDateTime) {
		// Drops the time of day while keeping the zone, giving that day's start in the zone.
		zonedDateTime = zonedDateTime.truncatedTo(ChronoUnit.DAYS);
		return zonedDateTime;
	}

	/**
	 * Turns a named range into from and to instants, with to exclusive, measured from the current
	 * time in the given zone. An unknown name or a null range returns the given dates unchanged;
	 * timeZone must not be null when range is set.
	 */
	public static DateDuration adjustDateRange(String range, TimeZone timeZone, Date fromeDate, Date toDate) {
		DateDuration dateDuration = new DateDuration();
		if (range != null) {
			ZonedDateTime now = ZonedDateTime.now(timeZone.toZoneId());

			switch (range) {
			case "Last24":
				// With the current hour rounded down, the window runs from 24 hours before that
				// hour to the end of the current hour; at 14:37 it covers yesterday 14:00 to today
				// 15:00.
				now = roundHour(now);
				toDate = Date.from(now.plus(Duration.ofHours(1)).toInstant());
				fromeDate = Date.from(now.minus(Duration.ofHours(24)).toInstant());
				break;
			case "Today":
				// From the start of today in the zone to 24 hours later.
				now = roundDay(now);
				fromeDate = Date.from(now.toInstant());
				toDate = Date.from(now.plus(Duration.ofDays(1)).toInstant());
				;
				break;
			case "Yesterday":
				now = roundDay(now);
				toDate = Date.from(now.toInstant());
				fromeDate = Date.from(now.minus(Duration.ofDays(1)).toInstant());
				;
				break;
			case "LastWeek":
				now = roundDay(now);
				// Going back one week and then to Monday gives the Monday of the previous ISO
				// week; on a Wednesday it lands nine days back, and the range runs seven days from
				// that Monday to this week's Monday.
				ZonedDateTime startOfLastWeek = now.minusWeeks(1).with(DayOfWeek.MONDAY);
				ZonedDateTime endOfLastWeek = startOfLastWeek.plusDays(7);
				fromeDate = Date.from(startOfLastWeek.toInstant());
				toDate = Date.from(endOfLastWeek.toInstant());
				break;
			case "LastMonth":
				now = roundDay(now);
				ZonedDateTime lastMonth = now.minusMonths(1);
				ZonedDateTime startOfMonth = lastMonth.withDayOfMonth(1);
				// The month length accounts for leap years, and adding one day to the last day
				// gives the first day of the current month as the exclusive end.
				ZonedDateTime endOfMonth = lastMonth.withDayOfMonth(lastMonth.getMonth().length(lastMonth.toLocalDate().isLeapYear()));
				endOfMonth = endOfMonth.plus(Duration.ofDays(1));
				fromeDate = Date.from(startOfMonth.toInstant());
				toDate = Date.from(endOfMonth.toInstant());
				;
				break;
			case "Custom":
				// Custom dates are first shifted from the user's zone to the JVM default, then
				// widened so the range starts at the first day's midnight and ends at the midnight
				// after the last day, both in the user's zone.
				fromeDate = adjustTimeZone(fromeDate, timeZone, TimeZone.getDefault());
				toDate = adjustTimeZone(toDate, timeZone, TimeZone.getDefault());
				fromeDate = midnight(fromeDate, timeZone);
				toDate = nextMidnight(toDate, timeZone);
				break;
			}
		}
		dateDuration.setFromDate(fromeDate);
		dateDuration.setToDate(toDate);
		return dateDuration;
	}
	
	/**
	 * Writes one zip entry named after the source file. The source is deleted only after the
	 * streams have closed without error, so a failed zip keeps the original.
	 */
	public static void zipFile(File sourceFile, String targetFile, boolean removeSource) {
		try (FileOutputStream fos = new FileOutputStream(targetFile);
				FileInputStream fis = new FileInputStream(sourceFile);
				ZipOutputStream zipOut = new ZipOutputStream(fos)) {
			ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
			zipOut.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fis.read(bytes)) >= 0) {
				zipOut.write(bytes, 0, length);
			}
		} catch (Exception e) {
			removeSource = false;
			logger.debug("zipFile error {}", e.getMessage());
		}
		if (removeSource) {
			sourceFile.delete();
		}
	}
	
	/**
	 * Compresses the source as a single gzip stream with the same rule: the source is deleted only
	 * when writing succeeded.
	 */
	public static void gzipFile(File sourceFile, String targetFile ,boolean removeSource) {
		
		 try (FileOutputStream fos = new FileOutputStream(targetFile);
				GZIPOutputStream gzipOuputStream = new GZIPOutputStream(fos);
				FileInputStream fis = new FileInputStream(sourceFile)) {
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fis.read(bytes)) >= 0) {
				gzipOuputStream.write(bytes, 0, length);
			}
		} catch (Exception e) {
			removeSource = false;
			logger.debug("gzipFile error {}", e.getMessage());
		}
		if (removeSource) {
			sourceFile.delete();
		}
	}
	
	/**
	 * Extracts every entry under destinationFolder and always closes zipFile, even when extraction
	 * fails.
	 */
	public static void unzipFile(ZipFile zipFile, File destinationFolder) throws IOException {
		int BUFFER = 65536;
		byte data[] = new byte[BUFFER];
		String canonicalDestinationDirPath = destinationFolder.getCanonicalPath();
		Enumeration<? extends ZipEntry> e = zipFile.entries();
		try {
		while (e != null && e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();

			String name = entry.getName();
			File destinationfile = new File(destinationFolder, name);
			String canonicalDestinationFile = destinationfile.getCanonicalPath();
			// Compares canonical paths so that entries such as "../x" resolving outside the folder
			// are skipped with a warning instead of written; the separator suffix also stops a
			// sibling folder with a shared name prefix from passing.
			if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
				logger.warn("Entry is outside of the target dir:{}", canonicalDestinationFile);
				continue;
			}

			// Names ending in "/" are zip directory entries, so only the folder is created.
			if (name.endsWith("/")) {
				destinationfile.mkdirs();
				continue;
			}
			File parent = destinationfile.getParentFile();
			if (parent != null)
				parent.mkdirs();

			try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationfile), data.length)) {
				int size = 0;
				while ((size = bis.read(data, 0, data.length)) != -1) {
					bos.write(data, 0, size);
				}
				bos.flush();
			}
		}
		} finally {
			zipFile.close();
		}
	}

    /**
     * Extracts a .tar.gz archive entry by entry, or a plain .gz into one file named without ".gz";
     * other names write nothing. With useCache set, files that already exist are not rewritten.
     * Every failure is logged and rethrown as IOException.
     */
    public static void unGzipFile(File compressedFile, File destinationFolder, boolean useCache) throws IOException {
        String canonicalDestinationDirPath = destinationFolder.getCanonicalPath();
        try (FileInputStream fileIn = new FileInputStream( compressedFile )){
            try (GZIPInputStream gzipInputStream = new GZIPInputStream( fileIn )){
                String compressedFileName = compressedFile.getName();
                // ".tar.gz" must be tested before ".gz" because every tar.gz name also ends in
                // ".gz".
                if (compressedFileName.toLowerCase().endsWith( ".tar.gz" )) {
                    try (TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(gzipInputStream)){
                        TarArchiveEntry entry = null;
                        while ( (entry = tarArchiveInputStream.getNextTarEntry()) != null) {
                            String name = entry.getName();
                            File destinationfile = new File(destinationFolder, name);
                            String canonicalDestinationFile = destinationfile.getCanonicalPath();
                            // Same canonical-path containment check as unzipFile, applied to each
                            // tar entry.
                            if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
                                logger.warn("Entry is outside of the target dir:{}", canonicalDestinationFile);
                                continue;
                            }
                            
                            if (entry.isDirectory()) {
                                destinationfile.mkdirs();
                            } else {
                                destinationfile.getParentFile().mkdirs();
                                if (!useCache || !destinationfile.exists()) {
                                    try (FileOutputStream fos = new FileOutputStream(destinationfile)) {
                                        // The tar stream only yields the current entry's bytes, so
                                        // copying it writes exactly this file.
                                        IOUtils.copy(tarArchiveInputStream, fos);
                                    }
                                }
                            }
                        }
                    }
                    
                } else if (compressedFileName.toLowerCase().endsWith( ".gz" )) {
                    // The last three characters are removed, so "log.txt.gz" becomes "log.txt" in
                    // the destination folder.
                    File destinationfile = new File(destinationFolder, compressedFileName.substring(0, compressedFileName.length() - 3));
                    if (!useCache || !destinationfile.exists()) {
                        try (FileOutputStream fos = new FileOutputStream(destinationfile)) {
                            IOUtils.copy(gzipInputStream, fos);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.debug("Can't ungzip file {} to folder {},error:{}", compressedFile, destinationFolder, ex.getMessage());
            throw new IOException(ex.getMessage(), ex);
        }
    }
	
	/**
	 * Returns the uncompressed content of a zip file as one stream. With a temp path, it extracts
	 * to disk and chains the files found; without one, it concatenates every entry's bytes in
	 * memory.
	 */
	public static InputStream getInputStreamFromZipFile(File compressedFile , Path tempUnzipPath) throws IOException {
		if (tempUnzipPath != null){
			File tempUnzipFolder = tempUnzipPath.toFile();
			try{
				if (!tempUnzipFolder.exists()) tempUnzipFolder.mkdir();
			}
			catch (Exception ed) {
                 logger.debug("Can't create folder: " + tempUnzipFolder.getName() + ", error:" + ed.getMessage());
             }
			try{
				// Extraction errors are only logged, so the files already present in the folder
				// are still returned.
				ZipFile zipFile = new ZipFile(compressedFile);
	            unzipFile(zipFile, tempUnzipFolder);
	            zipFile.close();
			}catch(Exception e){
				logger.debug("Exception during decompress {}", e.getMessage());
			}
			
			// Only regular files directly in the folder are chained; files in subfolders are left
			// out, and the order follows listFiles. The caller owns the returned stream, and
			// closing it closes the file streams it still holds.
			File[] listOfFiles = tempUnzipFolder.listFiles();
			Vector<InputStream> streams = new Vector<>();
			for(int i=0;i<listOfFiles.length;i++){
					if (!listOfFiles[i].isDirectory())
					streams.add(new FileInputStream(listOfFiles[i]));
			}
			//Put all input files to a sequence
			SequenceInputStream sequenceInputStream = new SequenceInputStream(streams.elements());
			return sequenceInputStream;
		}else{
			try (FileInputStream fis = new FileInputStream(compressedFile);
					BufferedInputStream bis = new BufferedInputStream(fis);
					ZipInputStream zipInputStream = new ZipInputStream(bis)) {
				int buffer = 2048;
				final byte[] data = new byte[buffer];
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
					int len;
					ZipEntry entry;
					// All entries are appended one after another into a single buffer, so the
					// whole uncompressed content is held in memory.
					while ((entry = zipInputStream.getNextEntry()) != null) {
						while ((len = zipInputStream.read(data, 0, buffer)) > 0) {
							bos.write(data, 0, len);
						}
					}
					return new ByteArrayInputStream(bos.toByteArray());
				}
			}
		}
	}
	
	/**
	 * The gzip counterpart of getInputStreamFromZipFile; unlike the zip path, an extraction
	 * failure from unGzipFile is thrown to the caller.
	 */
	public static InputStream getInputStreamFromGZipFile(File compressedFile , Path tempUngzipPath, boolean useCache) throws IOException {
		if (tempUngzipPath != null){
			File tempUngzipFolder = tempUngzipPath.toFile();
			try{
				if (!tempUngzipFolder.exists()) tempUngzipFolder.mkdir();
			}
			catch (Exception ed) {
                 logger.debug("Can't create folder: " + tempUngzipFolder.getName() + ", error:" + ed.getMessage());
             }
			unGzipFile(compressedFile, tempUngzipFolder, useCache);
			
			File[] listOfFiles = tempUngzipFolder.listFiles();
			Vector<InputStream> streams = new Vector<>();
			for(int i=0;i<listOfFiles.length;i++){
					if (!listOfFiles[i].isDirectory()) {
					    streams.add(new FileInputStream(listOfFiles[i]));
					}
			}
			//Put all input files to a sequence
			SequenceInputStream sequenceInputStream = new SequenceInputStream(streams.elements());
			return sequenceInputStream;
		}else{
			// The in-memory path reads one gzip stream fully, so it suits only plain .gz content;
			// tar headers would stay in the bytes.
			try (FileInputStream fis = new FileInputStream(compressedFile);
					BufferedInputStream bis = new BufferedInputStream(fis);
					GZIPInputStream gzipInputStream = new GZIPInputStream(bis)) {
				int buffer = 2048;
				final byte[] data = new byte[buffer];
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
					int len;
					while ((len = gzipInputStream.read(data, 0, buffer)) > 0) {
						bos.write(data, 0, len);
					}
					return new ByteArrayInputStream(bos.toByteArray());
				}
			}
		}
	}
	
	
	/**
	 * Chooses by extension, ignoring case: ".gz" goes to gzip with the cache turned on, ".zip" to
	 * zip, and anything else, or a null file, gives null.
	 */
	public static InputStream getDecompressInputStream(File compressedFile , Path tempDecompressPath) throws IOException {
		if (compressedFile != null) {
			if (compressedFile.getName().toLowerCase().endsWith(".gz")) {
				return getInputStreamFromGZipFile(compressedFile, tempDecompressPath, true);
			} else if (compressedFile.getName().toLowerCase().endsWith(".zip")) {
				return getInputStreamFromZipFile(compressedFile, tempDecompressPath);
			}
		}
		return null;
	}
	
	/**
	 * Prefers the first line of the error body when the server sent text/plain, and otherwise
	 * falls back to the HTTP status message; a null connection gives null.
	 */
	public static String getResponseMessage(HttpURLConnection urlConnection) throws IOException {
		String message = null;
		if (urlConnection != null) {
			InputStream errorStream = urlConnection.getErrorStream();
			if (errorStream != null) {
			BufferedReader in = new BufferedReader(new InputStreamReader(errorStream));
			String contentType = urlConnection.getContentType();
		if (contentType != null && contentType.contains("text/plain")) {
		   message = in.readLine();
		}
		in.close();
			}
		
			// An empty line or a missing error body also falls back to the status message.
			if (StringUtils.isEmpty(message)) {
				return urlConnection.getResponseMessage();
			}
		}
		return message;		
	}
	
	/**
	 * Adds the default port 5510 to addresses written without one and leaves other input
	 * unchanged.
	 */
	public static String formatHostnameAndPort(String nameAndPort) {
		if (nameAndPort.matches("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*(?::[\\d]+)?$"))  {
			if (nameAndPort.indexOf(":") <= 0) {
				return nameAndPort+":5510";
			}
		} else if (	nameAndPort.matches("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$") 
					|| nameAndPort.matches("^\\[((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)\\]$")) {
				return nameAndPort+":5510";
		} else if(nameAndPort.matches("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$")) {
				return "[" + nameAndPort + "]:5510";
		} else if (nameAndPort.matches("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(?::[\\d]+)?$")
				|| nameAndPort.matches("^\\[((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)\\](?::[\\d]+)?$")) {
				return nameAndPort;
		}
		return nameAndPort;
	}
	
	/**
	 * Removes IPv6 brackets, so "[::1]" becomes "::1"; null or empty input is returned unchanged.
	 */
	public static String trimHostnameOrIPAddr(String hostnameOrIPAddr) {
		if (StringUtils.isNotEmpty(hostnameOrIPAddr)) {
			hostnameOrIPAddr = hostnameOrIPAddr.replace("[", "").replace("]", "");
		}
		return hostnameOrIPAddr;
	}
	
	/**
	 * Throws InvalidHost unless the node is a hostname, IPv4 address or "::"-style IPv6 address,
	 * each optionally with a port; IPv6 may be bracketed. Empty input throws before any pattern is
	 * tried.
	 */
	public static void checkNodeFormat(String targetNode) {
		if (StringUtils.isEmpty(targetNode)){
			throw ApiErrors.InvalidHost.throwBusiness();
		} 
		if (!targetNode.matches("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*$")
				&& !targetNode.matches("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))*(?::[\\d]+)?$")
				&& !targetNode.matches("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$")
				&& !targetNode.matches("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(?::[\\d]+)?$")
				&& !targetNode.matches("^\\[((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)\\]$")
				&& !targetNode.matches("^\\[((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)\\](?::[\\d]+)?$")
				&& !targetNode.matches("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$")) {
			throw ApiErrors.InvalidHost.throwBusiness(targetNode);
		}
	}

	public static String trim(String value) {
		if (value != null) {
			value = value.trim();
			// The regex matches a literal backslash followed by r or n, so escaped text such as
			// "a\\r" loses those two characters, while real carriage returns or line feeds inside
			// the string are kept.
			value = value.replaceAll("\\\\r", "");
			value = value.replaceAll("\\\\n", "");
		}
		return value;
	}
	
	/**
	 * Returns a fresh one-element array each time, sharing the single static trust manager.
	 */
	public static  TrustManager[] getTrustManagers(boolean enableLog){
		if (enableLog) return new TrustManager[] {TRUST_MANAGER_VERBOSE};
		return new TrustManager[] {TRUST_MANAGER};
	}
	
	/**
	 * Returns a cached SSLContext for the protocol, "TLS" when empty, whose trust manager accepts
	 * every certificate and logs it when enableLog is set. Creation failures are rethrown as
	 * RuntimeException.
	 */
	public static SSLContext getSslContextTrustAll(String protocol, boolean enableLog){
		if (StringUtils.isEmpty(protocol)) protocol = "TLS";
		
		String key = enableLog + protocol;
		SSLContext sslContext = SSLCONTEXTS_TRUST_ALL.get(key);
		
	    try {
	    	// Double-checked: the map is read again under the lock, so two threads racing on the
	    	// same key build only one context.
	    	if (sslContext == null){
	    		trustAllLock.lock();
	    		try{
	    			sslContext = SSLCONTEXTS_TRUST_ALL.get(key);
	    			if (sslContext == null){
	    				sslContext = SSLContext.getInstance(protocol);
	    				sslContext.init(null, getTrustManagers(enableLog), new SecureRandom());
	    				SSLCONTEXTS_TRUST_ALL.put(key, sslContext);
	    			}
	    			HttpsURLConnection.getDefaultSSLSocketFactory();
	    		}finally{
	    			trustAllLock.unlock();
	    		}
	    	}
	    	return sslContext;
	    } catch (Exception e) {
			throw new RuntimeException("TLS initialization error", e);
	    }
	}
	
	/**
	 * Uses the non-logging trust manager.
	 */
	public static SSLContext getSslContextTrustAll(String protocol){
		return getSslContextTrustAll(protocol, false);
	}
	
	
	/**
	 * Caches one socket factory per protocol, built from the non-logging trust-all context.
	 */
	public static SSLSocketFactory getSSLSocketFactoryTrustAll(String protocol){
		if (StringUtils.isEmpty(protocol)) protocol = "TLS";
		SSLSocketFactory sslSocketFactory = SSLSOCKETFACTORIES_TRUST_ALL.get(protocol);
		if (sslSocketFactory == null){
			trustAllLock.lock();
			try{
				sslSocketFactory = SSLSOCKETFACTORIES_TRUST_ALL.get(protocol);
				if (sslSocketFactory == null){
					// Called while trustAllLock is held; that method locks it again, which works
					// only because the lock is reentrant.
					SSLContext sslContext = getSslContextTrustAll(protocol);
					sslSocketFactory = sslContext.getSocketFactory();
					SSLSOCKETFACTORIES_TRUST_ALL.put(protocol, sslSocketFactory);
				}
			}finally{
				trustAllLock.unlock();
			}
		}
		return sslSocketFactory;
	}
    
	public static URLConnection getUrlConnectionTrustAll(URL url, String protocol){
    	URLConnection connection = null;
    	try {
            connection = url.openConnection();
        } catch (IOException e){
        	// If opening fails, the error is logged and null is returned, since null is not an
        	// HttpsURLConnection.
        	logger.error("error", e);
        }
    	// Only HTTPS connections get the trust-all factory and host verifier; plain HTTP
    	// connections are returned untouched.
    	if (connection instanceof HttpsURLConnection){
    		((HttpsURLConnection) connection).setSSLSocketFactory(getSSLSocketFactoryTrustAll(protocol));
    		((HttpsURLConnection) connection).setHostnameVerifier(HOSTNAME_VERIFIER_TRUST_ALL);
    	}
    	return connection;
    }
    
    
    /**
     * @param trustAny - if true, implement trust-all functionality 
     * @return Rest Client object 
     */
    public static Client getClient (boolean trustAny, String protocol){
    	// Returns one shared Jersey client per mode, with Jackson, multipart support and 8-second
    	// connect and read timeouts. The protocol only matters for the first trust-all call; later
    	// calls get the cached client whatever protocol they pass.
    	if (trustAny){
    		if (REST_CLIENT_TRUST_ALL == null){
    			trustAllLock.lock();
    			try{
    				if (REST_CLIENT_TRUST_ALL == null){
    					ClientConfig clientConfig = new ClientConfig();
    					clientConfig.register(new JacksonFeature());
    					clientConfig.register(JacksonContextResolver.class);
    					clientConfig.register(MultiPartFeature.class);

    					SSLContext sslContext = getSslContextTrustAll(protocol);
    					Client client = ClientBuilder.newBuilder().sslContext(sslContext).hostnameVerifier(
    							(s1, s2) -> true ).withConfig(clientConfig).build();
    					// Jersey reads these properties in milliseconds, so 8 seconds becomes
    					// 8000.
    					client.property(org.glassfish.jersey.client.ClientProperties.CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT * 1000);
    			    	client.property(org.glassfish.jersey.client.ClientProperties.READ_TIMEOUT, DEFAULT_READ_TIMEOUT * 1000);
    			    	REST_CLIENT_TRUST_ALL = client;
    				}
        		}finally{
        			trustAllLock.unlock();
        		}
    		}
    		return REST_CLIENT_TRUST_ALL;
    	} else {
    		// The verifying client uses the JVM default SSL setup; it shares trustAllLock only for
    		// its one-time creation.
    		if (REST_CLIENT == null){
    			trustAllLock.lock();
    			try{
    				if (REST_CLIENT == null){
						ClientConfig clientConfig = new ClientConfig();
						clientConfig.register(new JacksonFeature());
						clientConfig.register(JacksonContextResolver.class);
						clientConfig.register(MultiPartFeature.class);
						Client client = ClientBuilder.newClient(clientConfig);
    					client.property(org.glassfish.jersey.client.ClientProperties.CONNECT_TIMEOUT, DEFAULT_CONNECT_TIMEOUT * 1000);
    			    	client.property(org.glassfish.jersey.client.ClientProperties.READ_TIMEOUT, DEFAULT_READ_TIMEOUT * 1000);
    			    	REST_CLIENT = client;
    				}
        		}finally{
        			trustAllLock.unlock();
        		}
    		}
    		return REST_CLIENT;
    	}
    }
    
	/**
	 * Parses the version string reported by the core into a VersionNumber.
	 */
	public static VersionNumber getCoreVersion() {
		String coreVersion = EtxCore.get().getCoreVersion();
		return VersionNumber.toVersion(coreVersion);
	}
	
	/**
	 * Changes the given object in place and returns it: 1 clears the build, 2 also the beta, 3
	 * also the minor, and 4 or more also the major; 0 or a negative value leaves it unchanged.
	 */
	public static VersionNumber trimVersion(VersionNumber versionNumber, int fromRight) {
		if (fromRight == 2) {
			versionNumber.clearBuild();
			versionNumber.clearBeta();
		} else if (fromRight == 1) {
			versionNumber.clearBuild();
		} else if (fromRight == 3) {
			versionNumber.clearBuild();
			versionNumber.clearBeta();
			versionNumber.clearMinor();
		} else if (fromRight >= 4) {
			versionNumber.clearBuild();
			versionNumber.clearBeta();
			versionNumber.clearMinor();
			versionNumber.clearMajor();
		}
		return versionNumber;
	}
	
	/**
	 * This overload counts parts kept, not parts removed: 1 gives the major, 2 gives major.minor,
	 * 3 adds the beta part, and any other value gives the full text.
	 */
	public static String trimVersion(String versionNumber, int fromRight) {
		VersionNumber version = VersionNumber.toVersion(versionNumber);
		if (fromRight == 1) {
			return String.valueOf(version.getMajor());
		} else if (fromRight == 2) {
			return version.getMajor() + "." + version.getMinor();
		} else if (fromRight == 3) {
			return version.getMajor() + "." + version.getMinor() + "." + version.getBeta();
		}
		return version.toString();
	}
	
	/**
	 * Joins the URLs of active cluster hosts with ";"; a null host list gives an empty string.
	 */
	public static String getClusterHosts() {
		List<ClusterHost> clusterHosts = ClusterManager.getInstance().getHosts();
		String theClusterHosts = "";
		if (clusterHosts != null) {
			for (ClusterHost clusterHost : clusterHosts) {
				if (clusterHost.isActive()) {
					theClusterHosts += (";" + clusterHost.getUrl());
				}
			}
			// Each URL was prefixed with ";", so removing the first one leaves "u1;u2" from
			// ";u1;u2".
			theClusterHosts = theClusterHosts.replaceFirst(";", "");
		}
		return theClusterHosts;
	}
	
	/**
	 * Verify text using the given public key
	 * @param text string
	 * @param signature string
	 * @param otPubKeyB64 base64 encoded public key
	 * @return true - if OK, false - otherwise
	 */
	public static boolean verifySignature(String text, String signature, String otPubKeyB64) {
		// Decodes the Base64 signature and key, then checks an RSA SHA1withRSA signature over the
		// text. Any decoding, key or verification error returns false instead of throwing.
		try {
			byte[] s = DatatypeConverter.parseBase64Binary(signature);
			byte[] pubKey = DatatypeConverter.parseBase64Binary(otPubKeyB64);
			// The key bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA public key.
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey otPubKey = keyFactory.generatePublic(pubKeySpec);
			
			logger.debug("Verifying text...");
			logger.debug(text);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(otPubKey);
			// getBytes uses the platform default charset, so text beyond ASCII has to be encoded
			// the same way on the signing side.
			sig.update(text.getBytes());
			
			boolean v = sig.verify(s);
			logger.debug("text verification result: " + v);
			
			return v;
			 
		} catch (Exception e) {
			logger.debug("text verification result: false");
			logger.trace("error", e);
			return false;
		}
	}
	
	/**
	 * Returns the first cookie whose name matches exactly, case included, or null when there are
	 * no cookies or none match.
	 */
	public static Cookie getCookie(HttpServletRequest req, String cookieName)  {
		if (req.getCookies() != null)
			return Arrays.stream(req.getCookies()).filter(c -> c.getName().equals(cookieName)).findFirst().orElse(null);
		else return null;
	}
	
	/**
	 * Converts the string to a Path and deletes the whole tree.
	 */
	public static void removeFolder(String folder) throws IOException{
		Path dst = Paths.get(folder);
		CoreUtils.removeFolder(dst);
	}
	
	public static void removeFolder(Path dst) throws IOException {
		try (Stream<Path> stream = Files.walk(dst)) {
			// Reverse path order puts children before their parents, so each directory is empty
			// when its turn comes. Failed deletes are ignored, but a missing start path makes
			// Files.walk throw.
			stream.sorted(Comparator.reverseOrder())
				.map(Path::toFile)
				.forEach(File::delete);
		}
	}

	/**
	 * Same tree delete, but a missing path or any walk error is swallowed.
	 */
	public static void removeFolderSilent(Path dst) {
		try (Stream<Path> stream = Files.walk(dst)) {
			stream.sorted(Comparator.reverseOrder())
				.map(Path::toFile)
				.forEach(File::delete);
		}catch (Exception e1) {
		}
	}

	/**
	 * Ignores both the boolean result and any exception from the delete.
	 */
	public static void removeFileSilent(File dst){
		try {
			dst.delete();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Tries the name as given, then under the "user.currentDir" system property, then under
	 * "user.dir", and returns the last candidate built even if none exists; an empty name gives
	 * null.
	 */
	public static File newFile(String filename) {
		File file = null;
		if (StringUtils.isNotEmpty(filename)) {
			file = new File(filename);
			if (!file.exists()) {
				String currentDir = System.getProperty("user.currentDir");
				if (currentDir != null) {
					file = new File( currentDir + File.separator + filename);
				}
			}
			if (!file.exists()) {
				String workingDir = System.getProperty("user.dir");
				if (workingDir != null) {
					file = new File(workingDir + File.separator + filename);
				}
			}
		}
		return file;
	}
	

	/**
	 * Replaces the destination tree with a copy of the source: an existing destination is deleted
	 * first.
	 */
	public static void copyFolder(String original, String destination) throws IOException{
		Path src = Paths.get(original);
		Path dst = Paths.get(destination);
		if (Files.exists(dst)) {
			removeFolder(dst);
		}
		try (Stream<Path> stream = Files.walk(src)) {
			// Files.walk lists each directory before its contents, so copying a directory creates
			// the empty folder before its files are copied in. A failed copy escapes as the
			// RuntimeException from copyFile.
			stream.forEach(
					(source) ->copyFile(source, dst.resolve(src.relativize(source)) ));
		}
		
	}
	
	/**
	 * Overwrites an existing target file; checked failures are wrapped so the method can be used
	 * inside the lambda in copyFolder.
	 */
	public static void copyFile(Path source, Path dest) {
		  try {
			  Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
		  } catch (Exception e) {
		    throw new RuntimeException(e.getMessage(), e);
		  }
	}

	/**
	 * Returns a string of the requested length made only of digits 0 to 9, using a
	 * non-cryptographic Random.
	 */
	public static String generatingRandomNumericString(int targetStringLength){
	    int leftLimit = 48; // numeral '0'
	    int rightLimit = 58;
	    Random random = new Random();
	 
	    // ints(48, 59) yields code points 48 to 58; the filter drops 58, which is the colon,
	    // because it is neither at most 57 nor at least 65, so only '0' to '9' are kept.
	    return random.ints(leftLimit, rightLimit + 1)
	      .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
	      .limit(targetStringLength)
	      .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
	      .toString();
	}
	
    /**
     * Compares instants with compareTo; two nulls count as equal, and exactly one null counts as
     * different.
     */
    public static boolean equals( Date date1, Date date2 ) {
    	if( date1 != null &&  date2 != null) {
    		if( date1.compareTo( date2 ) == 0 ){
    			return true;
    		}
			return false;
    	}
    	else if((date1 != null && date2 == null) || (date1 == null && date2 != null)) {
			return false;
		} else {
			return true;
		}
    }
    
    
	/**
	 * Prefers the smaller positive value: (3,5) gives 3, (7,2) gives 2, (7,0) gives 7 and (0,5)
	 * gives 5. When value1 is not positive, value2 is returned even if it is not positive either.
	 */
	public static int getMinNonZeroValue(int value1, int value2) {
		return value1 > 0 ? (value1 <= value2 ? value1 : (value2>0?value2 :value1)) : value2;
	}

	/**
	 * Handles "1" and "0" first, then leaves words such as "true", "yes" or "on" to BooleanUtils,
	 * which returns null for text it does not recognize.
	 */
	public static Boolean toBoolean(String val) {
		if ("1".equalsIgnoreCase(val)) {
			return true;
		} else if ("0".equalsIgnoreCase(val)) {
			return false;
		}
		return BooleanUtils.toBooleanObject(val);
	}
	
	/**
	 * Streams the error template line by line, replacing any line whose trimmed text is "$title"
	 * or "$content", ignoring case, with the given text. Read and write errors are swallowed, so
	 * the caller always gets a normal return.
	 */
	public static void showErrorPage(HttpServletResponse response, String title, String content) {
		try {
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            String filePath = ServerDir.getWebappPath("/errorTemplate.html");
            try (Stream<String> stream = Files.lines( Paths.get(filePath), StandardCharsets.UTF_8))
            {
                stream.forEach(s -> {
                	// Only whole lines holding just the placeholder are replaced; a placeholder
                	// inside other markup is written out as it stands.
                	if (s.trim().equalsIgnoreCase("$title"))
                		out.println(title);
                	else if (s.trim().equalsIgnoreCase("$content"))
                		out.println(content);
                	else
                		out.println(s);
                });
            } catch (IOException e) {
            }
            response.flushBuffer();
        } catch (IOException e) {
        }
	}
}
