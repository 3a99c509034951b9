package com.weldero.connectivity.etx.install.dbinstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class contains methods for manipulating file paths in a 'native' 
 * fashion. In other words - it will adjust path strings according to
 * the OS convention ( using \ or / ) and also retrieves user
 * home information.
 */
public class NativeHelperUtils {

	private static NativeHelperUtils _singleton = null;

	public static NativeHelperUtils getInstance() {
		if (_singleton == null) {
			synchronized (NativeHelperUtils.class) {
				if (_singleton == null) {
					_singleton = new NativeHelperUtils();
				}
			}
		}
		return _singleton;
	}

	private NativeHelperUtils() {
		// Clears the cached separator, so the first getNativeSeparator call after the instance is
		// created reads the property again.
		NativeHelperUtils.strNativeSeparator = null;
	}


	/**
	 * Collects all system properties into a text dump.
	 */
    class GetPropertiesAction implements PrivilegedAction<Object> 
	{ 
        private StringBuilder value; 
 
		@Override
        public Object run() 
		{ 
			value = new StringBuilder();
            value.append("System properties:\n");
            Properties props = System.getProperties();
            Enumeration<Object> ks = props.keys();
            Object k = null;
            while (ks.hasMoreElements()) {
               k = ks.nextElement();
               String s = props.getProperty(k.toString());
               value.append(k.toString()).append("=").append(s).append("\n");
            }
            return value;
        } 
        public StringBuilder getValue() { 
            return value; 
        } 
    } 

	/**
	 * DumpAllPropsPrivileged.
	 *
	 * @return a {@link java.lang.String} object.
	 */
    public String DumpAllPropsPrivileged() { 
       // The action fills its builder inside run(). Any exception leaves this method returning
       // null after printing a console line.
       try {
           GetPropertiesAction gpa = new GetPropertiesAction(); 
           AccessController.doPrivileged(gpa);
           return gpa.getValue().toString();
	   } catch (Exception e) {
		   System.out.println("getJavaProperties (Privileged) failed");
	       return null;
       }
    }
	/**
	 * DumpAllProps.
	 *
	 * @return a {@link java.lang.String} object.
	 */
    public String DumpAllProps() { 
       StringBuilder result = new StringBuilder();
       result.append("System properties:\n");
       Properties props = System.getProperties();
       Enumeration<Object> ks = props.keys();
       Object k = null;
       while (ks.hasMoreElements()) {
          k = ks.nextElement();
          String s = props.getProperty(k.toString());
          result.append(k.toString() + "=" + s + "\n");
       }
       return result.toString();
    }

	/**
	 * getJavaPropPrivileged.
	 *
	 * @param prop a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
    public String getJavaPropPrivileged(String prop) { 
    	try {
             GetPropertyAction gpa = new GetPropertyAction(prop);
             AccessController.doPrivileged(gpa);
             return gpa.getValue();
       }catch( Exception e)
       {
		   System.out.println("getJavaPropPrivileged failed for " + prop);
	       return null;
     }
    }

    class GetPropertyAction implements PrivilegedAction<Object> { 
        private String property;
        private String value; 
 
        public GetPropertyAction(String prop) { 
            property = prop;
        } 
 
        @Override
        public Object run() { 
            // value stays null when the property is not set. The caller cannot tell this apart
            // from a failed lookup.
            value = System.getProperty(property); 
            return value; 
        } 
 
        public String getValue() { 
            return value; 
        } 
    } 

	/**
	 * getJavaEnvVariablePrivileged.
	 *
	 * @param prop a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
    public String getJavaEnvVariablePrivileged(String prop) { 
    	try {
             GetEnvVariableAction gpa = new GetEnvVariableAction(prop);
             AccessController.doPrivileged(gpa);
             return gpa.getValue();
       }catch( Exception e)
       {
		   System.out.println("getJavaEnvVariablePrivileged failed for " + prop);
	       return null;
     }
    }
    class GetEnvVariableAction implements PrivilegedAction<Object> { 
        private String property;
        private String value; 
 
        public GetEnvVariableAction(String prop) { 
            property = prop;
        } 
 
        @Override
        public Object run() { 
            value = System.getenv(property); 
            return value; 
        } 
 
        public String getValue() { 
            return value; 
        } 
    } 
	
	private static String strNativeSeparator = null;

	/**
	 * getNativeSeparator.
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getNativeSeparator() {
		// Read once and then cached in a static field. Falls back to "/" when the property is
		// missing or empty.
		if (strNativeSeparator == null) {
			strNativeSeparator = getJavaPropPrivileged("file.separator");
			if ((strNativeSeparator == null) || (strNativeSeparator.length() == 0))
				strNativeSeparator = "/";
		}
		return strNativeSeparator;
	}

	/**
	 * ensureSlash.
	 *
	 * @param path a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String ensureSlash(String path) {
		// path must not be null. An empty path is returned unchanged, so it never becomes a bare
		// root separator. For example, "/opt/etx" becomes "/opt/etx/", and "/opt/etx/" is left as
		// is.
		if (path.length() > 0) {
			if (!path.endsWith(getNativeSeparator()))
				return path + getNativeSeparator();
		}
		return path;
	}
	
    class GetNativeCanonicalAction implements PrivilegedAction<Object> 
	{ 
        private File location; 
        private File canonical_location;
        private String value; 
 
		public GetNativeCanonicalAction( String loc)
		{
			// Appending separator plus "." makes canonicalisation resolve the folder itself. For
			// example, "/opt/a/../etx" becomes "/opt/a/../etx/." and then "/opt/etx".
			location = new File( loc + getNativeSeparator() + ".");
			canonical_location = null;
			value = null;
		}
		
        @Override public Object run() 
		{ 
			try
			{	
				value = location.getCanonicalPath();
				canonical_location = new File( value );
			 } catch( Exception e)
			 {
				 // On failure, value becomes "" and the File is null, so
				 // getNativeCanonicalPathPrivileged returns null.
				 value = "";
				 canonical_location = null;
			 }
            return  value;          
        } 
		
        public String getValue() 
		{ 
            return value; 
        } 
        public File getValueAsFile() 
		{ 
            return canonical_location; 
        } 
    } 

	/**
	 * getNativeCanonicalPathPrivileged.
	 *
	 * @param location a {@link java.lang.String} object.
	 * @return a {@link java.io.File} object.
	 */
    public File getNativeCanonicalPathPrivileged( String location )
	{
    	
    	try {
			GetNativeCanonicalAction gpa = new GetNativeCanonicalAction( location );
            AccessController.doPrivileged(gpa);
			
			return gpa.getValueAsFile();
		} catch( Exception e) {
		   System.out.println("getNativeCanonicalPathPrivileged failed");
	       return null;
		}
    }
	
	/**
	* SecureCheckWritableFolder
	* 
	*
	*/
	private class SecureCheckWritableFolder implements
	PrivilegedAction<Boolean> {


		/**
		 * trustonly is the answer reported when creating the temp file throws an IOException.
		 */
		private Boolean value, trustonly;
		private File folderToCheck;

		public SecureCheckWritableFolder( File folder_to_Check, boolean trustonly) {
			folderToCheck = folder_to_Check;
			value = false;
			this.trustonly = trustonly;
		}

		public SecureCheckWritableFolder( String folder_to_Check) {
			if(folder_to_Check!=null)
				folderToCheck = new File(folder_to_Check);
			value = false;
			trustonly = false;
		}

		public SecureCheckWritableFolder() {
			folderToCheck = null;
			value = false;
			trustonly = false;
		}

		/**
		 * mkdirs returns false when the folder already exists, so false here does not mean the
		 * folder is unusable. A null folder means the system temp directory, which is treated as
		 * present.
		 */
		private Boolean create_folder() {
			if(folderToCheck!=null) 
				return folderToCheck.mkdirs();
			else
				return true;
		}
		
		/**
		 * run.
		 *
		 * @return a {@link java.lang.Boolean} object.
		 */
		@Override
		public Boolean run() {
			value = true;
			try {
				File file=null;
				// Write access is tested by creating and removing a temp file
				if ( create_folder() ) {
					if(folderToCheck==null)
						file = File.createTempFile("trustck", ".tmp");
					else
						file = File.createTempFile("trustck", ".tmp", folderToCheck);
					file.delete();// Don't care --- Only to remove the temp file.
					value = true;
				} else {
					// the folder could not be created, it may already exist
					file = File.createTempFile("trustck", ".tmp", folderToCheck);
					file.delete();// Don't care --- Only to remove the temp file.
					value = true;
				}
			} catch( IOException noaccess) {
				// Using the trustonly value the caller could handle that case.
				value = trustonly;
			} catch( AccessControlException accesserr) {
				// AccessControlException must be caught before SecurityException because it is a
				// subclass. A security denial always gives false, whatever trustonly is.
				value = false;
			} catch( SecurityException secerr) {
				value = false;
			}
			return value;
		}

		/**
		 * getValue.
		 *
		 * @return a {@link java.lang.Boolean} object.
		 */
		public Boolean getValue() {
			return value;
		}
	}
	/**
	 * CheckWriteAccess.
	 *
	 * @param folder a {@link java.lang.String} object.
	 * @return a {@link java.lang.Boolean} object.
	 */
	public Boolean CheckWriteAccess( String folder ) {
		// trustonly is false here, so any I/O failure reports no write access. Side effect: the
		// folder and its missing parents are created.
		SecureCheckWritableFolder gpa = new SecureCheckWritableFolder( folder );
		AccessController.doPrivileged(gpa);
		return gpa.getValue();
	}

	/**
	 * CheckTrustedAccess.
	 *
	 * @return a {@link java.lang.Boolean} object.
	 */
	public Boolean CheckTrustedAccess() {
		try {
			// Probes the system temp directory with trustonly true. An IOException still yields
			// true, and only a security denial yields false.
			SecureCheckWritableFolder gpa = new SecureCheckWritableFolder( null, true );
			AccessController.doPrivileged(gpa);
			return gpa.getValue();
		} catch( Exception e) {
			return false;
		}
	}
	
	/**
	* SecureCheckReadableFile
	* 
	*
	*/
	private class SecureCheckReadableFile implements
	PrivilegedAction<Boolean> {

		private Boolean value;
		private File fileToCheck;

		public SecureCheckReadableFile(File fileToCheck) {
			this.fileToCheck = fileToCheck;
			value = false;
		}

		public SecureCheckReadableFile(String fileToCheck) {
			if(fileToCheck!=null)
				this.fileToCheck = new File(fileToCheck);
			value = false;
		}

		public SecureCheckReadableFile() {
			fileToCheck = null;
			value = false;
		}

		@Override
		public Boolean run() {
			value = true;
			try {
				// True only if the path exists and is readable. A directory qualifies as well as a
				// file.
				value = fileToCheck.exists() && fileToCheck.canRead(); 
			} catch( AccessControlException accesserr) {
				value = false;
			} catch( SecurityException secerr) {
				value = false;
			}
			return value;
		}

		public Boolean getValue() {
			return value;
		}
	}

	/**
	 * CheckReadAccess.
	 *
	 * @param folder a {@link java.lang.String} object.
	 * @return a {@link java.lang.Boolean} object.
	 */
	public Boolean CheckReadAccess( String folder ) {
		SecureCheckReadableFile gpa = new SecureCheckReadableFile( folder );
		AccessController.doPrivileged(gpa);
		return gpa.getValue();
	}

	/**
	 * AddUniqueString.
	 *
	 * @param list a {@link java.util.ArrayList} object.
	 * @param item a {@link java.lang.String} object.
	 * @return a {@link java.util.ArrayList} object.
	 */
	public ArrayList<String> AddUniqueString( ArrayList<String> list, String item ) {
		// When list is null, a new list is created and item is appended even if it is null, so
		// callers must use the returned list. Otherwise a null item is ignored and a
		// case-insensitive duplicate is not added.
		if( list == null) {
			list = new ArrayList<String>();
		} else if( item == null )
			return list;
		else {
			for(String i : list) {
				if( i.compareToIgnoreCase( item )==0)
					return list;
			}
		}
		list.add( item );
		return list;
	}

	/**
	 * CanReadUserHomeFolder.
	 *
	 * @return a boolean.
	 */
	public boolean CanReadUserHomeFolder() {
		String folder = getJavaPropPrivileged("user.home");
		System.out.println("Check read access for: " + folder);
		folder = ensureSlash(folder);
		return CheckReadAccess( folder );
	}

	/**
	 * CanWriteUserHomeFolder.
	 *
	 * @return a boolean.
	 */
	public boolean CanWriteUserHomeFolder() {
		String folder = getJavaPropPrivileged("user.home");
		System.out.println("Check write access for: " + folder);
		folder = ensureSlash(folder);
		return CheckWriteAccess( folder );
	}

	/**
	 * getNativeDefaultStorageFolder.
	 *
	 * @param relative_path a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String getNativeDefaultStorageFolder(String relative_path) {
		// Candidate base folders, in priority order, with case-insensitive duplicates and null
		// values dropped. The first one where base plus relative_path is writable wins. Each probe
		// calls mkdirs, so failed candidates may be left with empty folders. For example, with
		// "/home/u" and "etx/cache" the result is "/home/u/etx/cache/".
		String default_storage_folder = null;
		ArrayList<String> folders = new ArrayList<String>();
		AddUniqueString( folders, getJavaPropPrivileged("user.home") );
		AddUniqueString( folders, getJavaPropPrivileged("user.dir") );
		AddUniqueString( folders, getJavaPropPrivileged("deployment.user.cachedir") );
		AddUniqueString( folders, getJavaPropPrivileged("deployment.user.tmp") );
		AddUniqueString( folders, getJavaPropPrivileged("java.io.tmpdir") );
		for( String i: folders ) {
			// Skips property values that are set but empty.
			if( i!=null && i.length() > 0 ) {
				System.out.println("Check write access for: " + i);
				default_storage_folder = ensureSlash(i)+(relative_path==null?"":relative_path);
				if( CheckWriteAccess( default_storage_folder ) )
					break;
				default_storage_folder = null;
			}
		}
		if(default_storage_folder==null)
			return relative_path==null?"":relative_path;
		else {
			default_storage_folder = ensureSlash(default_storage_folder);
			return default_storage_folder;
		}
	}

	/**
	 * calculateFileHash.
	 *
	 * @param filename a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public static String calculateFileHash(String filename) {
		byte[] b = createChecksum(filename);
		String result = "";

		if(b != null) {
			for (byte byteValue : b) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
				// keeping the zero padding. For example, 0x0a gives "10a" and then "0a", and byte
				// -1 gives 0x1ff and then "ff". MD5 yields 32 characters, and a failed checksum
				// yields "".
				result += Integer.toString( ( byteValue & 0xff ) + 0x100, 16).substring( 1 );
			}
		}

		return result;
	}

	/**
	 * createChecksum.
	 *
	 * @param filename a {@link java.lang.String} object.
	 * @return an array of {@link byte} objects.
	 */
	public static byte[] createChecksum(String filename) {
		InputStream fis =  null;
		try
		{
			fis = new FileInputStream(filename);

			// Reads in 4 KB chunks, so the file never has to fit in memory. The loop ends only on
			// -1, and short reads are added with their real length.
			byte[] buffer = new byte[4096];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			return complete.digest();

		} catch( IOException ioe ) {
			// Every failure, including an unreadable or missing file, becomes null.
			return null;
		} catch( SecurityException se) {
			return null;
		}catch( NoSuchAlgorithmException nse) {
			return null;
		} finally {
			// A failed close is ignored, because the digest has already been returned or the error
			// already handled.
			try {
				if( fis != null)
					fis.close();
			} catch( IOException ioe ) {
			}
		}

	}

}
