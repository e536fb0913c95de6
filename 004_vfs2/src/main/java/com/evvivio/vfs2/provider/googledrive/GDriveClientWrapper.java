package com.evvivio.vfs2.provider.googledrive;

import com.evvivio.commons.web.gdrive.GDriveApiUtils;
import com.evvivio.vfs2.provider.googledrive.pool.GDriveClientInfo;
import com.evvivio.vfs2.provider.googledrive.pool.GDrivePool;
import com.google.api.services.drive.Drive;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * A Drive client of the pool, for the account and access token of a gdrive:// root
 * (gdrive://accountEmail:accessToken@drive.google.com/).
 */
public class GDriveClientWrapper {
	private final GDriveClientInfo info;
	private final Drive drive;
	
	private GDriveClientWrapper(GDriveClientInfo info, Drive drive) {
		this.info = info;
		this.drive = drive;
	}
	
	public Drive getDrive() {
		return drive;
	}
	
	/**
	 * Borrows a client from the pool; hand it back through releaseClientWrapper.
	 */
	public static GDriveClientWrapper getClientWrapper(GenericFileName rootName, FileSystemOptions fso) throws FileSystemException {
		try {
			return GDrivePool.getInstance().getPool().borrowObject(new GDriveClientInfo(rootName.getUserName(), rootName.getPassword()));
		} catch(Exception ex) {
			throw new FileSystemException(ex);
		}
	}
	
	public static void releaseClientWrapper(GDriveClientWrapper client) {
		GDrivePool.getInstance().getPool().returnObject(client.info, client);
	}
	
	public static GDriveClientWrapper createClientWrapper(GDriveClientInfo info) throws Exception {
		return new GDriveClientWrapper(info, GDriveApiUtils.createDrive("WebTop", info.accessToken));
	}
}
