package com.evvivio.webtop.drm;

import java.io.File;

public class FileUtil {
	
	/**
	 * Deletes the file or the folder with all it holds.
	 */
	public static void deleteFile(String path){
		delete(new File(path));
	}
	
	private static void delete(File file){
		File[] files=file.listFiles();
		if (files!=null) {
			for (File f : files) delete(f);
		}
		file.delete();
	}
}
