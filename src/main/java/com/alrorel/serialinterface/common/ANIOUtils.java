/*
 * Deletes a single file, or the files inside a folder, and logs each outcome. deleteFolder can
 * recurse into subfolders and skips files whose names end with any excluded suffix;
 * deleteFolderExceptLog keeps ".log" files. Directories themselves, including the one passed in,
 * are never removed, only the files they contain.
 */
package com.alrorel.serialinterface.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ANIOUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(ANIOUtils.class);
	private static final ArrayList<String> logExt = new ArrayList<>(Arrays.asList(".log"));
	
	public static void deleteFile(String fullFileName) {
		File f = new File(fullFileName);
		if(!f.exists()) {logger.warn("deleteFile:  " + fullFileName + " not exists."); return;}
		if(f.delete()) {
			logger.info("deleteFile: " + fullFileName +  " deleted.");
		}else
			logger.warn("deleteFile: " + fullFileName +  " delete failed.");
	}
	
	public static boolean deleteFolderExceptLog(File folder, boolean deleteSubFolder) {
		return deleteFolder(folder,deleteSubFolder,logExt);
	}

	
	/**
	 * Returns false only when the top-level folder is missing or can't be listed. It returns true
	 * even if some deletes fail, and the results of the recursive calls are ignored. A null or
	 * empty exclusion list deletes every file.
	 */
	public static boolean deleteFolder(File folder, boolean deleteSubFolder, List<String>excludeFileExts) {
		if(!folder.exists()) {logger.warn("deleteFolder: folder " + folder.getName() + " not exists."); return false;}
		File[] files = folder.listFiles(); 
		if(files == null) {logger.warn("deleteFolder: " + folder.getName() + " cannot be listed."); return false;}
		for(File f:files){
            //recursive delete
			if(f.isDirectory()) {
				if(deleteSubFolder)deleteFolder(f,deleteSubFolder,excludeFileExts);
            }else {
            	if(excludeFileExts != null && excludeFileExts.size() > 0) {
                	boolean ignoreToDelete = false; // skip to delete this file
                	for(String ext: excludeFileExts) {
                		// The suffix match is case-sensitive, so with ".log" excluded, "app.LOG"
                		// is still deleted.
                		if(f.getName().endsWith(ext)) {
                			ignoreToDelete = true;
                			logger.info("deleteFolder: file " + f.getName() + " skipped.");
                			break;
                		}
                	}
                	if(ignoreToDelete)continue;
            	}
            	if(f.delete()) {
            		logger.info("deleteFolder: file " + f.getName() + " deleted.");
            	}else
            		logger.info("deleteFolder: file " + f.getName() + " delete failed.");
            }
		}
        return true;	
	}

}
