/*
 * Keeps an in-memory list of file depot URIs drawn from two folder roots, a writable custom root
 * and a read-only stock root, and serves file bytes from them. updateLocalState, called by init,
 * walks both trees and rebuilds the list, turning each file's absolute path into a URI by
 * replacing the root path with "/". getFileData resolves a URI against the writable root first and
 * falls back to the read-only root. The add methods write or move icon files under the writable
 * root and append their URIs, and removeFileURI deletes from the writable root and drops the
 * entry. All callers share the list through the single instance from getInstance.
 */
package com.weldero.connectivity.etx.install.data;

import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.model.XappIcon;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveFiledepotManager {
	private static Logger logger = LoggerFactory.getLogger(ActiveFiledepotManager.class);
	/**
	 * Set once to 60000 in the constructor; this class only hands it out through the getter.
	 */
	private Long staleFileHashTimeout;
	private static ActiveFiledepotManager instance;
	/**
	 * Copy-on-write, so loops in removeFileURI and getFileUristartswith iterate a snapshot and can
	 * remove entries mid-loop without a ConcurrentModificationException. Entries are not
	 * deduplicated, so a URI present in both roots appears twice.
	 */
	private CopyOnWriteArrayList<String> localfileDepotURIs = new CopyOnWriteArrayList<String>();
	
	
	public String getReadonlyPath(String fileURI){
		return ServerDir.getStockFileDepotPath(fileURI);
	}
	
	public String getWritePath(String fileURI){
		return ServerDir.getCustomFileDepotPath(fileURI);
	}
	
	private ActiveFiledepotManager(){
		staleFileHashTimeout = 60000L;
	}
	
	public void init(){
		updateLocalState();
	}
	
	/**
	 * Creating the instance does not fill the list; init or updateLocalState must be called for
	 * that.
	 */
	public static ActiveFiledepotManager getInstance(){
		if ( instance == null )
			instance = new ActiveFiledepotManager();
		return instance;
	}
	
	public Long getStaleFileHashTimeout() {
		return staleFileHashTimeout;
	}


	/**
	 * Walk the read-only folder and return the URIs of all PNG files found. A URI is the file path with the root folder location replaced by "/".
	 * <br>Recursive File Walk API is used to examine the filesystem.
	 */
	public List<String> generateInitialXappIconURIList(){
		final List<String> cpiList = new ArrayList<String>();
		// An empty URI resolves to the read-only root itself, and the same string is stripped from
		// each visited path below.
		Path path = Paths.get(getReadonlyPath("")); // pull the entire list.
		try {
			  Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs){
			    // Directories are skipped, so only regular file entries are considered.
			    if ( attrs.isDirectory() )
			    	return FileVisitResult.CONTINUE;
			    	if ( file.toString().endsWith(".png")){
				      // Unlike the walks in examineLocalFoldersForFiledepotURI, backslashes are
				      // not turned into "/" here. The ".png" test is case-sensitive, so "A.PNG" is
				      // left out.
				      String oururi = file.toAbsolutePath().toString().replace(getReadonlyPath(""), "/");
				      cpiList.add(oururi);
			    	}
			      return FileVisitResult.CONTINUE;
			    }
			  });
   		}
		catch (IOException e){
			logger.error("Could not generate FILEDEPOT URI values due to exception " + e.getMessage());
		}
		return cpiList;
	}
	
	
	public void updateLocalState(){
		this.examineLocalFoldersForFiledepotURI(true); 
	}

	/**
	 * With cleanList false the walks append to the existing list and repeat entries already there.
	 * The writable root is walked first, so custom entries come before stock ones.
	 */
	protected void examineLocalFoldersForFiledepotURI(boolean cleanList){
		if (cleanList){
			logger.debug("Clearing local URI list...");
			localfileDepotURIs.clear();
		}
		logger.debug("Establishing local URI list...");
		// Writable (custom) files
		Path path = Paths.get(getWritePath(""));
		try {
			  Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs){
		    	if ( attrs.isDirectory() )
		    		return FileVisitResult.CONTINUE;
		    	// Add the file...
	      		String oururi = file.toAbsolutePath().toString().replace(getWritePath(""), "/").replace("\\", "/");
			    // Backslashes are normalised to "/" so URIs have the same form on every platform.
			    localfileDepotURIs.add(oururi);
			    return FileVisitResult.CONTINUE;
			  }
			  });
			} 
		catch (IOException e){
			// A failed walk is only logged; the read-only walk still runs, so the list can end up
			// partial.
			logger.error("Could not generate URI values due to exception " + e.getMessage());
		}
    	// Read only
		path = Paths.get(getReadonlyPath(""));
		try {
			  Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			    @Override
			    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs){
			    	if (attrs.isDirectory() )
			    		return FileVisitResult.CONTINUE;
			    	// Add the file...
			      String oururi = file.toAbsolutePath().toString().replace(getReadonlyPath(""), "/").replace("\\", "/");
			      localfileDepotURIs.add(oururi);
			      return FileVisitResult.CONTINUE;
			  	  }
				});
			} 
		catch (IOException e){
			logger.error("Could not generate URI values due to exception " + e.getMessage());
		}
		logger.debug("Added {} items to URI list.", localfileDepotURIs.size() );
	}


	public byte[] getFileData(String fileURI) {
		String firstCheckThisURIPath = getWritePath(fileURI);
		String lastCheckThisURIPath = getReadonlyPath(fileURI);
		String error = "";
		// Both resolved paths are normalised and must stay under their own root. A URI such as
		// "/../x" escapes and is rejected before any file is touched.
		if ( !isInsideBase(getWritePath(""), firstCheckThisURIPath) || !isInsideBase(getReadonlyPath(""), lastCheckThisURIPath) ){
			error = "Invalid Filedepot URI " + fileURI;
			logger.info(error);
			throw new RuntimeException(error);
		}
		// A writable copy shadows a stock copy with the same URI.
		File thisFile = new File(firstCheckThisURIPath);
		if ( !thisFile.exists() ){
			thisFile = new File(lastCheckThisURIPath);
		}
		if ( thisFile.exists() ){
			if ( thisFile.canRead() ){
				try{
					return Files.readAllBytes(thisFile.toPath());
				}
				catch (IOException e){
					error = "An exception took place during read of Filedepot URI " + fileURI;
					logger.info(error + " Exception: {} ", e.getMessage());
				}
			}
			else{
				error = "Invalid read permissions on Filedepot URI " + fileURI;
				logger.info(error); 
			}
		}
		else{
			error = "Missing Filedepot URI " + fileURI;
			logger.debug(error);
		}
		// Every failure path ends here with the last message set, so callers get a
		// RuntimeException, never null.
		throw new RuntimeException(error);
	}

	public List<String> getFileUriList() {
		// Returns the live shared list, so callers see later changes and can modify it.
		return localfileDepotURIs;
	}

	/**
	 * Path.startsWith compares whole name elements, so "/depot2" does not count as inside
	 * "/depot".
	 */
	private static boolean isInsideBase(String base, String candidate) {
		Path basePath = Paths.get(base).toAbsolutePath().normalize();
		Path target = Paths.get(candidate).toAbsolutePath().normalize();
		return target.startsWith(basePath);
	}

	public void removeFileURI(String fileURI) {
		// Only exact string matches act. Each matching occurrence removes one entry, so duplicates
		// all go. Only the writable file is deleted, so a stock file stays on disk once its entry
		// is removed.
		for (String URI : localfileDepotURIs){
			if ( URI.compareTo(fileURI) == 0 ){
				Path outURI = Paths.get(getWritePath(fileURI));
				try{
					Files.deleteIfExists(outURI);
					localfileDepotURIs.remove(URI);
					logger.info("removed fileURI {} - success.",fileURI);					
				} 
				catch ( IOException e){
					String error = "Unable to remove fileURI " + fileURI + ". " + e.getMessage();
					logger.error(error);
					throw new RuntimeException(error);
				}
			}
		}
	}


	// Only logs the URI.
	public void addTmpFileURI(String fileURI){
		logger.debug("Adding tmp URI {}", fileURI );
	}

	public void addFileDepotItemSmall(XappIcon icon) {
		try {
			String sm = icon.getFileurismall();
			// Paths containing "../" or "..\" are refused before the target path is built.
			// Files.write overwrites an existing file, and the missing parent folders are created
			// first.
			if ( sm.contains("../") || sm.contains("..\\") ){
				String error = "Small icon path contains invalid path characters";
				throw new RuntimeException(error);
			}
			Path outURI = Paths.get(getWritePath(sm));
			File parentFolder = outURI.getParent().toFile();
			parentFolder.mkdirs();
			Files.write(outURI, icon.getBytes());
			// Added without checking for an existing entry.
			localfileDepotURIs.add(icon.getFileurismall());
   		}
		catch (IOException e){
			String error = "Unable to add custom icon " + icon.getFileurismall() + ". " + e.getMessage();
			throw new RuntimeException(error);
		}
	}

	public void addFileDepotItemBig(XappIcon icon) {
		try {
			String big = icon.getFileuribig();
			if ( big.contains("../") || big.contains("..\\") ){
				String error = "Big icon path contains invalid path characters";
				throw new RuntimeException(error);
			}
			Path outURI = Paths.get(getWritePath(big));
			File parentFolder = outURI.getParent().toFile();
			parentFolder.mkdirs();
			// Writes the same icon.getBytes() as addFileDepotItemSmall.
			Files.write(outURI, icon.getBytes());
			localfileDepotURIs.add(icon.getFileuribig());
   		}
		catch (IOException e){
			String error = "Unable to add custom icon " + icon.getFileuribig() + ". " + e.getMessage();
			throw new RuntimeException(error);
		}
	}

	public void addMigratedFileDepotItem(Path smallIcon, Path bigIcon, XappIcon icon){
		// Both URIs are listed before the moves, so they remain listed even if a move fails. A
		// rejected big path throws a RuntimeException that this catch does not handle, so the
		// small icon is then never moved.
		localfileDepotURIs.add(icon.getFileuribig());
		localfileDepotURIs.add(icon.getFileurismall());
		try {
			String big = icon.getFileuribig();
			if ( big.contains("../") || big.contains("..\\") ){
				String error = "Big icon path contains invalid path characters";
				throw new RuntimeException(error);
			}
			Path outURI = Paths.get(getWritePath(big));
			File parentFolder = outURI.getParent().toFile();
			parentFolder.mkdirs();
			// Without options, move fails with an IOException if the target exists, and that is
			// only logged as a warning.
			Files.move(bigIcon, outURI);
   		}
		catch (IOException e){
			logger.warn("Migrated File Depot Item missing - " + icon.getFileuribig());
		}
		try {
			String sm = icon.getFileurismall();
			if ( sm.contains("../") || sm.contains("..\\") ){
				String error = "Small icon path contains invalid path characters";
				throw new RuntimeException(error);
			}
			Path outURI = Paths.get(getWritePath(sm));
			outURI.getParent().toFile().mkdirs();
			Files.move(smallIcon, outURI);
   		}
		catch (IOException e){
			logger.warn("Migrated File Depot Item missing - " + icon.getFileurismall());
		}	
	}

	/**
	 * Returns the last URI in list order with this prefix, so with both roots walked a stock entry
	 * wins over a custom one. Returns "" for null or no match.
	 */
	public String getFileUristartswith(String uri) {
		
		String result = "";
		if ( uri == null ){
			return result;
		}
		for (String URI : localfileDepotURIs){
			if ( URI.startsWith(uri) ){
				result = URI;
			}
		}
		return result;
	}


}
