package com.evvivio.vfs2.provider.dropbox;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxWriteMode;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.RandomAccessContent;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.RandomAccessMode;

/**
 * A file or folder of a Dropbox account: its path below the root is its Dropbox path. Its entry (the
 * metadata) is read when attached and again after each change.
 */
public class DbxFileObject extends AbstractFileObject<DbxFileSystem> {
	private DbxEntry entry = null;

	protected DbxFileObject(AbstractFileName name, DbxFileSystem fs) {
		super(name, fs);
	}
	
	private String getDbxPath() throws FileSystemException {
		return getName().getPathDecoded();
	}

	@Override
	protected void doAttach() throws Exception {
		DbxClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			entry = client.getClient().getMetadata(getDbxPath());
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected void doDetach() throws Exception {
		entry = null;
	}
	
	@Override
	protected void onChange() throws Exception {
		doAttach();
	}

	@Override
	protected FileType doGetType() throws Exception {
		if (entry == null) return FileType.IMAGINARY;
		return entry.isFolder() ? FileType.FOLDER : FileType.FILE;
	}

	@Override
	protected String[] doListChildren() throws Exception {
		DbxClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			ArrayList<String> names = new ArrayList<>();
			for (DbxEntry child : client.getClient().getMetadataWithChildren(getDbxPath()).children) {
				names.add(child.name);
			}
			return UriParser.encode(names.toArray(new String[names.size()]));
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected long doGetContentSize() throws Exception {
		return entry.asFile().numBytes;
	}

	@Override
	protected long doGetLastModifiedTime() throws Exception {
		return entry.asFile().lastModified.getTime();
	}

	@Override
	protected InputStream doGetInputStream() throws Exception {
		DbxClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			final DbxClient.Downloader downloader = client.getClient().startGetFile(getDbxPath(), null);
			return new FilterInputStream(downloader.body) {
				@Override
				public void close() throws IOException {
					downloader.close();
				}
			};
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	/**
	 * The content is sent in chunks as it is written (the size is not known before), and stored
	 * when the stream is closed, replacing the file if it exists.
	 */
	@Override
	protected OutputStream doGetOutputStream(boolean bAppend) throws Exception {
		DbxClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			final DbxClient.Uploader uploader = client.getClient().startUploadFile(getDbxPath(), DbxWriteMode.force(), -1);
			return new FilterOutputStream(uploader.getBody()) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}
				
				@Override
				public void close() throws IOException {
					try {
						uploader.finish();
					} catch (DbxException ex) {
						throw new IOException(ex);
					} finally {
						uploader.close();
					}
				}
			};
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected void doCreateFolder() throws Exception {
		DbxClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			client.getClient().createFolder(getDbxPath());
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected void doDelete() throws Exception {
		DbxClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			client.getClient().delete(getDbxPath());
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected RandomAccessContent doGetRandomAccessContent(RandomAccessMode mode) throws Exception {
		return new DbxRandomAccessContent(this, mode);
	}
}
