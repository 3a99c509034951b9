/*
 * Records one zip package's name, its two hash strings and an optional launch info name, plus a
 * map from each contained file name to its own pair of hash strings. Callers fill the map with
 * addFile and read it back either through the live map or by name through getFileHash and
 * getFileRsaHash. Those lookups ignore case, scan every entry, and return null when no key
 * matches.
 */
package com.weldero.connectivity.etx.install.dbinstaller;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EtxZipInfo
{
    /**
     * Inner (non-static) class, so each pair belongs to an enclosing EtxZipInfo; it holds the two
     * hash strings stored for one file.
     */
    class Twohashs
    {
        private String md5, rsa;
        public Twohashs(String md5, String rsa)
        {
            this.md5 = md5; this.rsa = rsa;
        }

        public String getRsa()
        {
            return rsa;
        }

        public void setRsa(String rsa)
        {
            this.rsa = rsa;
        }

        public String getMd5()
        {
            return md5;
        }

        public void setMd5(String md5)
        {
            this.md5 = md5;
        }
        
    }
        
    private String zipName, zipFileHash, zipFileHashRsa;
    /**
     * Keyed by the exact name given to addFile. Adding the same name again replaces its pair,
     * while names that differ only in case become separate entries.
     */
    private HashMap<String, Twohashs> filename2hashMap;
    private String launchInfoName;
       
    public EtxZipInfo(String packagename, String FileHash,  String zipFileHashRsa)
    {
        zipName = packagename;
        zipFileHash = FileHash;
        this.zipFileHashRsa = zipFileHashRsa;
        filename2hashMap = new HashMap<String, Twohashs>();
        // Starts as an empty string rather than null, so getLaunchInfoName returns "" until
        // setLaunchInfoName is called.
        launchInfoName = new String("");
    }
    public void setLaunchInfoName(String name)
    {
        launchInfoName = name;
    }
    
    public void addFile(String name, String hashstring, String rsahashstring)
    {
        Twohashs twohashs = new Twohashs(hashstring, rsahashstring);
	filename2hashMap.put(name, twohashs);
    }
    
    public String getName()
    {
        return( zipName );
    }    
    public String getHash()
    {
        return( zipFileHash );
    }
    public String getHashRsa()
    {
        return( zipFileHashRsa );
    }
    
    public String getLaunchInfoName()
    {
        return( launchInfoName );
    }
    
    /**
     * Hands out the map itself, not a copy, so changes a caller makes show up in later lookups.
     */
    final public HashMap<String, Twohashs> getZipItemHashMap( ) 
    {
	return filename2hashMap;
    }
    
    /**
     * Walks every entry because the map is keyed case-sensitively, so "SETUP.DLL" finds a file
     * added as "setup.dll". If several keys differ only in case, the first one met in HashMap
     * order wins. A null name throws NullPointerException as soon as one entry exists.
     */
    public String getFileHash( String name )
    {
        String result = null;
        Set< Map.Entry< String,Twohashs> > set = filename2hashMap.entrySet();
        Iterator<Map.Entry< String, Twohashs> > itr = set.iterator();
        while (itr.hasNext()) 
        {
            Map.Entry< String, Twohashs> entry = itr.next();
            if (entry.getKey().compareToIgnoreCase(name) == 0 )
            {
                result = entry.getValue().getMd5();
                break;
            }
        } 
        return( result );                
    }
    
    /**
     * Same case-insensitive scan as getFileHash, but returns the RSA string of the first matching
     * entry.
     */
    public String getFileRsaHash( String name )
    {
        String result = null;
        Set< Map.Entry< String,Twohashs> > set = filename2hashMap.entrySet();
        Iterator<Map.Entry< String, Twohashs> > itr = set.iterator();
        while (itr.hasNext()) 
        {
            Map.Entry< String, Twohashs> entry = itr.next();
            if (entry.getKey().compareToIgnoreCase(name) == 0 )
            {
                result = entry.getValue().getRsa();
                break;
            }
        } 
        return( result );                
    }
    
}
