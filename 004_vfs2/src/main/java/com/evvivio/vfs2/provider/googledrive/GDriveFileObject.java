package com.evvivio.vfs2.provider.googledrive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * A file or folder of a Google Drive: the root is the Drive's root folder, every other one the file of
 * its title among the files of its parent folder. Its metadata is read when attached and again after
 * each change.
 */
public class GDriveFileObject extends AbstractFileObject<GDriveFileSystem> {
	private static final String FOLDER_MIMETYPE = "application/vnd.google-apps.folder";
	private File file = null;

	protected GDriveFileObject(AbstractFileName name, GDriveFileSystem fs) {
		super(name, fs);
	}
	
	private String getTitle() throws FileSystemException {
		return UriParser.decode(getName().getBaseName());
	}
	
	/**
	 * The parent folder's id; null when the parent does not exist.
	 */
	private String getParentId() throws FileSystemException {
		GDriveFileObject parent = (GDriveFileObject)getParent();
		return parent.exists() ? parent.file.getId() : null;
	}
	
	private static String quote(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	@Override
	protected void doAttach() throws Exception {
		// the parent is attached first, outside of the borrowed client
		String parentId = (getName().getDepth() == 0) ? null : getParentId();
		if (getName().getDepth() > 0 && parentId == null) return;
		GDriveClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			Drive drive = client.getDrive();
			if (parentId == null) {
				file = drive.files().get("root").execute();
			} else {
				FileList list = drive.files().list().setQ(quote(parentId) + " in parents and title = " + quote(getTitle()) + " and trashed = false").execute();
				file = list.getItems().isEmpty() ? null : list.getItems().get(0);
			}
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected void doDetach() throws Exception {
		file = null;
	}
	
	@Override
	protected void onChange() throws Exception {
		doAttach();
	}

	@Override
	protected FileType doGetType() throws Exception {
		if (file == null) return FileType.IMAGINARY;
		return FOLDER_MIMETYPE.equals(file.getMimeType()) ? FileType.FOLDER : FileType.FILE;
	}

	@Override
	protected String[] doListChildren() throws Exception {
		GDriveClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			ArrayList<String> names = new ArrayList<>();
			Drive.Files.List request = client.getDrive().files().list().setQ(quote(file.getId()) + " in parents and trashed = false");
			do {
				FileList list = request.execute();
				for (File child : list.getItems()) {
					names.add(child.getTitle());
				}
				request.setPageToken(list.getNextPageToken());
			} while (request.getPageToken() != null);
			return UriParser.encode(names.toArray(new String[names.size()]));
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected long doGetContentSize() throws Exception {
		return (file.getFileSize() == null) ? 0 : file.getFileSize();
	}

	@Override
	protected long doGetLastModifiedTime() throws Exception {
		return file.getModifiedDate().getValue();
	}

	@Override
	protected InputStream doGetInputStream() throws Exception {
		GDriveClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			return client.getDrive().files().get(file.getId()).executeMediaAsInputStream();
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	/**
	 * The content is gathered in memory and sent when the stream is closed: a new file in the parent
	 * folder, or the new content of the existing one.
	 */
	@Override
	protected OutputStream doGetOutputStream(boolean bAppend) throws Exception {
		return new ByteArrayOutputStream() {
			@Override
			public void close() throws IOException {
				String parentId = (file == null) ? getParentId() : null;
				GDriveClientWrapper client = getAbstractFileSystem().getClientWrapper();
				try {
					ByteArrayContent content = new ByteArrayContent("application/octet-stream", toByteArray());
					Drive.Files files = client.getDrive().files();
					if (file != null) {
						Drive.Files.Update update = files.update(file.getId(), new File(), content);
						update.getMediaHttpUploader().setDirectUploadEnabled(true);
						update.execute();
					} else {
						File metadata = new File().setTitle(getTitle()).setParents(Collections.singletonList(new ParentReference().setId(parentId)));
						Drive.Files.Insert insert = files.insert(metadata, content);
						insert.getMediaHttpUploader().setDirectUploadEnabled(true);
						insert.execute();
					}
				} finally {
					getAbstractFileSystem().putClientWrapper(client);
				}
			}
		};
	}

	@Override
	protected void doCreateFolder() throws Exception {
		File metadata = new File().setTitle(getTitle()).setMimeType(FOLDER_MIMETYPE)
				.setParents(Collections.singletonList(new ParentReference().setId(getParentId())));
		GDriveClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			client.getDrive().files().insert(metadata).execute();
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}

	@Override
	protected void doDelete() throws Exception {
		GDriveClientWrapper client = getAbstractFileSystem().getClientWrapper();
		try {
			client.getDrive().files().delete(file.getId()).execute();
		} finally {
			getAbstractFileSystem().putClientWrapper(client);
		}
	}
}
