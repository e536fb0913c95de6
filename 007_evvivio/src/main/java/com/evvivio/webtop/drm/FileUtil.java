package com.evvivio.webtop.drm;

import java.io.File;

public class FileUtil {
	
	/**
	 * Deletes the file or the folder with all it holds; false when something stays.
	 */
	public static boolean deleteFile(String path){
		return delete(new File(path));
	}
	
	private static boolean delete(File file){
		File[] files=file.listFiles();
		if (files!=null) {
			for (File f : files) delete(f);
		}
		return file.delete() || !file.exists();
	}
}
