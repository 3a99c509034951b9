/*
 * Serves file depot lookups and manages custom profile icons by delegating file storage to the
 * singleton ActiveFiledepotManager, icon records to the injected XappIconMapper, and appearance
 * packages to AppearanceExportImportManager. A custom icon starts in createCPITemplate, which
 * builds a record with generated big and small URIs and registers them as temporary files.
 * saveXAppIcons then decodes and size-checks each uploaded image, swaps the stored file for one
 * under a timestamped URI and updates the record. setIconReady, enableProfileIcon and
 * disableProfileIcon change its availability. Deleting an icon removes both depot entries and disk
 * files before profiles fall back to the default icon; record updates notify the cluster with the
 * base icon URI.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.mappers.XappIconMapper;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.XappIcon;
import com.weldero.connectivity.etx.core.model.misc.AppearanceImportResult;
import com.weldero.connectivity.etx.install.appearrance.AppearanceExportImportManager;
import com.weldero.connectivity.etx.install.data.ActiveFiledepotManager;
import com.weldero.connectivity.etx.security.AllowOnlyWith;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDepotApiImpl extends BaseApiImpl implements FileDepotApi  {



  private static Logger logger = LoggerFactory.getLogger(FileDepotApiImpl.class );

  @Inject
  EtxCore core;

  /**
   * The %s is filled with the icon's generated ETXID in createCPITemplate, so every icon gets a
   * distinct pair of big and small file URIs.
   */
  public static final String CUSTOM_ICON_URI_BIG = "/global/custom_icons/UID-%s_128_b24.png";

  public static final String CUSTOM_ICON_URI_SMALL = "/global/custom_icons/UID-%s_58_b24.png";

  public static final String CUSTOM_ICON_URI_BASE = "global/custom_icons/UID-%s";

  /**
   * Substring that isCustomIcon looks for in the first path segment to send icon paths to the
   * custom depot instead of the stock one.
   */
  public static final String CUSTOM_ICON = "custom_icons";

  /**
   * Numeric status codes written onto icon records; setIconReady stores AVAILABLE's value, 1.
   */
  private enum STATUS{
    NOT_AVAILABLE(0),
    AVAILABLE(1),
    NOT_READY(-1);

    private final int status;
    STATUS(int value) {
      status = value;
    }
    private int getValue() {
      return status;
    }
  }


  @Inject
  private XappIconMapper iconMapper;




  /**
   * Gets the active file depot manager instance and asks it for the file
   * @param fileURI URI we are looking for
   * @return byte array containing file content or null
   */
  public byte[] getFileData(String fileURI){
    return ActiveFiledepotManager.getInstance().getFileData(fileURI);
  }



  public List<String> getFileUriList() {
    return ActiveFiledepotManager.getInstance().getFileUriList();
  }


  public String getFileUristartswith(String uri){
    return ActiveFiledepotManager.getInstance().getFileUristartswith(uri);
  }


  /**
   * Filters the caller's list in place, keeping only URIs the depot knows, and returns that same
   * list instance; for example ["a","b"] against a depot holding only "b" leaves ["b"]. An empty
   * list yields null rather than an empty list, a null list throws NullPointerException, and the
   * list must support removal through its iterator.
   */
  public List<String> checkFileURIs(List<String> list)  {
    Iterator<String> iterator = list.iterator() ;
    if (!iterator.hasNext()){
      return null;
    }
    List<String> returnval = ActiveFiledepotManager.getInstance().getFileUriList();
    while(iterator.hasNext()){
      String fileuri  = iterator.next();
      if(!returnval.contains(fileuri)){
        iterator.remove();
      }
    }
    return list;
  }


  /**
   * Asks the active file depot instance to remove the file
   * @param fileURI URI of the file to remove
   */
  public void removeFileURI(String fileURI){
    // The depot entry goes first, then the disk copy; deleteIfExists makes a missing file a no-op,
    // and I/O errors are only logged, so disk trouble never stops the caller.
    ActiveFiledepotManager.getInstance().removeFileURI(fileURI);

    // remove from harddrive
    Path cleanThisURIPath = Paths.get(ServerDir.getCustomFileDepotPath(fileURI));
    try {
      Files.deleteIfExists(cleanThisURIPath);
    } catch (IOException e) {
      logger.warn("Unable to remove file {}",cleanThisURIPath.toString());
    }

  }



  /**
   * Resolves a path under the custom location
   */
  @Override
  public String getCustomCssPath(String... paths) {
    return ServerDir.getCustomPath(paths);
  }

  /**
   * Resolves a path in the stock file depot, or in the custom file depot for custom icons
   */
  @Override
  public String getStockFileDepotPath(String... paths) {

    // For example ("custom_icons", "x.png") resolves under the custom depot, while ("icons",
    // "x.png") resolves under the stock depot.
    if (isCustomIcon(paths)){
      return ServerDir.getCustomFileDepotPath(paths);
    }
    return ServerDir.getStockFileDepotPath(paths);

  }


  @Override
  public String getCustomFileDepotPath(String... paths) {
    return ServerDir.getCustomFileDepotPath(paths);
  }

  private boolean isCustomIcon(String... paths) {
    // Null or empty varargs count as not custom, so such calls resolve against the stock depot.
    if (paths == null || paths.length< 1){
      return false;
    }

    return  paths[0].contains(CUSTOM_ICON);
  }

  @Override
  @AllowOnlyWith(Permission.SMAccess)
  public QueryResult<XappIcon> getXappIcons(Query q) {
    int count;
    List<XappIcon> data;
    // The total comes from a count call that takes no query, so it is the same however q filters
    // or pages the data.
    count = iconMapper.countProfileIcons();
    processSortColumn(q);
    // Maps each icon's small file URI, derived from the pair's key, to the pair's value; the map
    // is attached to the query only when at least one pair exists.
    HashMap<String, String> tempMap = new HashMap<>() ;

    List<KeyValuePair> profileIconsUses = iconMapper.getAllProfileIconsUses();
    for (KeyValuePair keyValuePair : profileIconsUses) {
      tempMap.put(XappIcon.getSmallFileURI(keyValuePair.getKey()), keyValuePair.getValue());
    }
    if (!tempMap.isEmpty()) {
      q.setTempMap(tempMap);
    }

    data = iconMapper.getXappIcons(q);

    return new QueryResult<>(count, data);
  }

  @Override
  @AllowOnlyWith(Permission.SMAccess)
  public XappIcon getXappIcon(ETXID id) {
     return iconMapper.getTempCPITemplate(id);
  }

  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public void addCustomIcon(XappIcon icon) {
    String thisURIPath= "junk";
    // Size 1 selects the big depot slot; every other size value goes to the small slot.
    if (icon.getSize()== 1 ){
      ActiveFiledepotManager.getInstance().addFileDepotItemBig(icon);
      thisURIPath = icon.getFileuribig();

    }   else {
      ActiveFiledepotManager.getInstance().addFileDepotItemSmall(icon);
      thisURIPath = icon.getFileurismall();
    }

  }

  @Override
  public List<XappIcon> getActiveProfileIcons() {
    return iconMapper.getActiveProfileIcons();
  }

  @Override
  public List<XappIcon> getCustomProfileIcons() {
    return iconMapper.getCustomProfileIcons();
  }

  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public int deleteProfileIcon(ETXID id) {
    // Order matters: both files are removed, profiles using the icon are reset to the default,
    // then the record is deleted and the event audited with the big URI read from the already
    // loaded object. Success always returns 1; an unknown id throws a 404 business error.
    XappIcon pojo = iconMapper.getTempCPITemplate(id);
    if (pojo != null) {

      removeFileURI(pojo.getFileuribig());
      removeFileURI(pojo.getFileurismall());
      iconMapper.setProfileIconToDefault(pojo);
      iconMapper.deleteCPITemplate(pojo.getId());
      String param = pojo.getFileuribig();
      core.audit().logEvent(LogMessage.CUSTOM_ICON_DELETED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(),
        param, pojo.getId());

      return 1;

    } else {
      throw ApiErrors.NotFound.throwBusinessWithHttpErrorCode(404, ApiErrors.notFoundXappIcon.name(), id);
    }

  }


  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public XappIcon createCPITemplate(String addedbyUser) {
    // New icons start as NOT_READY, stamped with the given user and the current time, and stay so
    // until setIconReady marks them available.
    XappIcon icon = new XappIcon();
    icon.setId(ETXID.generate());

    icon.setFileuribig(String.format(CUSTOM_ICON_URI_BIG,icon.getId()));
    icon.setFileurismall(String.format(CUSTOM_ICON_URI_SMALL,icon.getId()));
    icon.setBaseIconURI();
    icon.setStatus(XappIcon.STATUS.NOT_READY.getValue());
    icon.setAddedby(addedbyUser);
    icon.setUpdated(new Date());


    // Both URIs are registered as temporary depot files before the record is inserted, so the
    // depot knows them before any image is uploaded.
    ActiveFiledepotManager.getInstance().addTmpFileURI(icon.getFileurismall());
    ActiveFiledepotManager.getInstance().addTmpFileURI(icon.getFileuribig());

    iconMapper.insertTmpCPITemplate(icon);
    return icon;
  }

  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public XappIcon getTempCPITemplate(ETXID id) {

    return iconMapper.getTempCPITemplate(id);
  }

  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public void deleteCPITemplate(ETXID id) {

      // An unknown id is silently ignored here, unlike deleteProfileIcon, and no audit event or
      // profile reset happens.
      XappIcon iconToDelete = iconMapper.getTempCPITemplate(id);
      if (iconToDelete != null) {
        removeFileURI(iconToDelete.getFileuribig());
        removeFileURI(iconToDelete.getFileurismall());

        iconMapper.deleteCPITemplate(id);
      }

  }

  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public void enableProfileIcon(ETXID id) {
    iconMapper.enableProfileIcon(id);
  }

  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public void disableProfileIcon(ETXID id) {
    // Availability is switched first; only when a custom record exists for the id is its base URI
    // recomputed and profiles using it moved to the default icon.
    iconMapper.disableProfileIcon(id);

    XappIcon pojo = iconMapper.getTempCPITemplate(id);
    if (pojo != null) {
      // icon is custom
      pojo.setBaseIconURI();
      iconMapper.setProfileIconToDefault(pojo);
    }

  }

  @Override
  public String changeCustomIcon(XappIcon icon) {
    String thisURIPath= "junk";
    // Before storing, the chosen size's URI gets the current epoch milliseconds as a decimal
    // string, so each replacement lands under a new URI. The returned value is always read through
    // getURITimeStampBig, whichever branch ran.
    if (icon.getSize()== 1 ){
      icon.timeStampFileURI(String.valueOf(new Date().getTime()) , XappIcon.ICON_SIZE.LARGE);
      ActiveFiledepotManager.getInstance().addFileDepotItemBig(icon);
      thisURIPath = icon.getFileuribig();

    }   else {
      icon.timeStampFileURI(String.valueOf(new Date().getTime()) , XappIcon.ICON_SIZE.SMALL);
      ActiveFiledepotManager.getInstance().addFileDepotItemSmall(icon);
      thisURIPath = icon.getFileurismall();

    }

    return icon.getURITimeStampBig();

  }


  /**
   * The record is persisted before the cluster notification, so other nodes react only after the
   * database holds the change.
   */
  public void updateCPIRecord(XappIcon icon) {
    iconMapper.updateCPITemplate(icon);
    core.notifyCluster(CoreConstants.ClusterNotification.CustomIconUpdated, icon.getBaseIconURI());
  }


  @AllowOnlyWith(Permission.SMAccess)
  @Override
  public void setIconReady(XappIcon icon) {
    // Uses this class's private STATUS enum, not XappIcon.STATUS that createCPITemplate uses for
    // NOT_READY.
    icon.setStatus(STATUS.AVAILABLE.getValue());
    iconMapper.updateCPITemplate(icon);

    String param = icon.getFileuribig();
    core.audit().logEvent(LogMessage.CUSTOM_ICON_ADDED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(),
      param, icon.getId());
    core.notifyCluster(CoreConstants.ClusterNotification.CustomIconUpdated, icon.getBaseIconURI());
  }



  @Override
  public int validateApperancePackage(File uniqueStagePackageId, File dataJsonFile) {

    // Each appearance operation calls init on the shared manager before using it.
    AppearanceExportImportManager appearanceExportImportManager = AppearanceExportImportManager.getInstance();
    appearanceExportImportManager.init();
    return appearanceExportImportManager.validateApperancePackage( uniqueStagePackageId,  dataJsonFile) ;
  }


  @Override
  public List<AppearanceImportResult> importAppearanceSettings(String packageid, Map<String, Boolean> settings) {
    AppearanceExportImportManager appearanceExportImportManager = AppearanceExportImportManager.getInstance();
    appearanceExportImportManager.init();
    return appearanceExportImportManager.doImport( packageid, settings ) ;
  }

  @Override
  public void cleanupAppearanceStaging(String packageId) {
    AppearanceExportImportManager appearanceExportImportManager = AppearanceExportImportManager.getInstance();
    appearanceExportImportManager.init();
      appearanceExportImportManager.cleanUpStaging(packageId);
  }


  /**
   * The small image is saved first and the id it returns feeds the large save, so with a null
   * iconId the small upload creates the template and the large one attaches to that same record.
   * isAvailable matches "true" or "false" case-insensitively; any other value leaves availability
   * unchanged.
   */
  public ETXID saveXAppIcons(ETXID iconId, InputStream iconSmallStream, InputStream iconLargeStream,
		                        String isAvailable) {
	  if (iconSmallStream != null) {
		  iconId = saveXAppIcons(iconId, iconSmallStream, XappIcon.SIZE_SMALL);	    
	  }
	  
	  if (iconLargeStream != null) {
		  iconId = saveXAppIcons(iconId, iconLargeStream, XappIcon.SIZE_LARGE);		  
	  }
	  
	  if (isAvailable != null) {
	    if ("true".equalsIgnoreCase(isAvailable)) {
	      this.core.fileDepot().enableProfileIcon(iconId);
	    } else if ("false".equalsIgnoreCase(isAvailable)) {
	      this.core.fileDepot().disableProfileIcon(iconId);
	    }  
	  }
	  
	  return iconId;
  }
  
  
  @Override
  public ETXID saveXAppIcons(ETXID iconId, InputStream inputStream, int size) {
	  
	  XappIcon icon = null;
      // A null id creates a fresh template owned by the current user's login; otherwise the
      // existing record is loaded, and a missing one gives a 404.
      if(iconId == null) {
        icon = this.core.fileDepot().createCPITemplate(SecurityContext.get().getUserLogin());
        
      } else {
    	icon = this.core.fileDepot().getXappIcon(iconId);
      }
      if (icon == null) {
        throw ApiErrors.NotFound.throwBusinessWithHttpErrorCode(404, ApiErrors.notFoundXappIcon.name(), iconId);
      }
    
      int height = 0;
      int width = 0;
      BufferedImage image = null;
      String format = null;
	  // Only the first matching reader is used, and its format name is kept so the image is
	  // re-encoded in the same format. Any failure here, including a stream no reader recognises
	  // (image stays null, so getHeight throws), becomes a 400 invalid icon type error.
	  try (ImageInputStream iis = ImageIO.createImageInputStream(inputStream)) {
		Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
		if (readers.hasNext()) {
			ImageReader reader = readers.next();
			format = reader.getFormatName();
			reader.setInput(iis);
			try {
				image = reader.read(0);
			} finally {
				reader.dispose();
			}
			
		}
		height = image.getHeight();
		width = image.getWidth();
	} catch (Exception e) {
	  throw ApiErrors.invalidProfileIconType.throwBusinessWithHttpError(400);
	}
	
	/* Check if correct icon size is being sent */
	if (size == XappIcon.SIZE_LARGE) {
	  if (!(height == XappIcon.IMAGE_MAX_SIZE_BIG && 
	        width == XappIcon.IMAGE_MAX_SIZE_BIG)) {
        throw ApiErrors.invalidprofileLargeIconSize.throwBusinessWithHttpError(400);
	  }
	} else  if (size == XappIcon.SIZE_SMALL) {
	  if (!(height == XappIcon.IMAGE_MAX_SIZE_SMALL && 
	        width == XappIcon.IMAGE_MAX_SIZE_SMALL)) {
	    throw ApiErrors.invalidProfileSmallIconSize.throwBusinessWithHttpError(400);
	  }
	}
	
	// The decoded image is re-encoded into memory and becomes the icon's bytes; the old file for
	// that size is removed under its current URI before changeCustomIcon stores the new one under
	// a timestamped URI.
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	try {
	  ImageIO.write(image, format, os);
	  InputStream is = new ByteArrayInputStream(os.toByteArray());
	  icon.setBytes(is.readAllBytes());
	  icon.setSize(size);
	
	  if (size == XappIcon.SIZE_LARGE) {
	    this.core.fileDepot().removeFileURI(icon.getFileuribig());
	  } else if (size == XappIcon.SIZE_SMALL) {
		this.core.fileDepot().removeFileURI(icon.getFileurismall());
	  }
	
	  String timestamp = this.core.fileDepot().changeCustomIcon(icon);
	  // The timestamp returned by changeCustomIcon is recorded for the given size before
	  // updateCPIRecord persists the record and notifies the cluster.
	  icon.setURITimeStamp(timestamp, size);
	  this.core.fileDepot().updateCPIRecord(icon);
	  
	} catch (IOException e) {
	 // Re-encoding or storage I/O failures are logged and reported as a 500 internal error.
	 logger.error("error", e);
     throw ApiErrors.GeneralError.throwBusinessWithHttpErrorCode(500, 
      															 ApiErrors.internalError.name());
	}
	
	return icon.getId();
  }
}
