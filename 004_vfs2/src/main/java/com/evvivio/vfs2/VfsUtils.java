package com.evvivio.vfs2;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class VfsUtils {
	
	public static boolean isFileObjectHidden(FileObject fo) throws FileSystemException {
		// The provider's hidden flag or a leading dot in the base name counts as hidden, e.g.
		// ".git".
		return (fo.isHidden() || StringUtils.startsWith(fo.getName().getBaseName(), "."));
	}
	
	public static void zipFileObject(FileObject fo, ZipOutputStream zos, boolean skipHidden) throws FileSystemException, IOException {
		// The top-level object's own name becomes the first path element inside the archive.
		zipFileObject("", fo, zos, skipHidden);
	}
	
	private static void zipFileObject(String path, FileObject fo, ZipOutputStream zos, boolean skipHidden) throws FileSystemException, IOException {
		ZipEntry ze = null;
		
		// A hidden folder that is skipped also skips its whole subtree.
		if (skipHidden && isFileObjectHidden(fo)) return;
		
		if (fo.isFile()) {
			ze = new ZipEntry(path + fo.getName().getBaseName());
			ze.setTime(fo.getContent().getLastModifiedTime());
			zos.putNextEntry(ze);
			IOUtils.copy(fo.getContent().getInputStream(), zos);
			zos.closeEntry();

		} else if (fo.isFolder()) {
			// The trailing slash marks a directory entry and prefixes every child, e.g. "docs/"
			// then "docs/a.txt".
			String fpath = path + fo.getName().getBaseName() + "/";
			
			ze = new ZipEntry(fpath);
			ze.setTime(fo.getContent().getLastModifiedTime());
			zos.putNextEntry(ze);
			for (FileObject fo1 : fo.getChildren()) {
				zipFileObject(fpath, fo1, zos, skipHidden);
			}
			zos.closeEntry();
		}
	}
}
