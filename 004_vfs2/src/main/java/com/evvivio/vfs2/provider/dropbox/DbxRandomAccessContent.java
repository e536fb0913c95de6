/*
 * Gives seekable reads over a dropbox file that offers only a forward input stream. A byte
 * position is kept, and the stream is opened lazily at that position by reading and discarding
 * bytes. Every read through the wrapper advances the position, and seeking closes the open stream
 * so the next read reopens at the new place.
 */
package com.evvivio.vfs2.provider.dropbox;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs2.util.RandomAccessMode;

public class DbxRandomAccessContent extends AbstractRandomAccessStreamContent {

	/**
	 * Offset of the next byte to read; advanced by the wrapper's reads and set by seek.
	 */
	protected long filePointer = 0L;
	protected DbxFileObject fileObject = null;
	protected DataInputStream dataInputStream;
	protected InputStream dbxInputStream;

	DbxRandomAccessContent(DbxFileObject fileObject, RandomAccessMode mode) {
		super(mode);
		if (fileObject == null) {
			throw new NullPointerException();
		}
		this.fileObject = fileObject;
	}
	
	protected DataInputStream getDataInputStream() throws IOException {
		if (dataInputStream != null) {
			return dataInputStream;
		}
		// build the dbx inputStream
		dbxInputStream = fileObject.getInputStream();
		// skip to the filePointer
		for (int i = 0; i < filePointer; i++)
			dbxInputStream.read();
		// build the dataInputStream
		dataInputStream = new DataInputStream(new FilterInputStream(dbxInputStream) {		
			// Each override counts only bytes actually returned; -1 at end of stream leaves the
			// pointer unchanged.
			@Override
			public int read() throws IOException {
				int ret = super.read(); 
				if  (ret > -1) {
					filePointer++;
				}
				return ret;
			}

			@Override
			public int read(byte[] b) throws IOException {
				int ret = super.read(b);
				if (ret > -1) {
					filePointer += ret;
				}
				return ret;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int ret = super.read(b, off, len);
				if (ret > -1) {
					filePointer += ret;
				}
				return ret;
			}
			
			@Override
			public void close() throws IOException {
				// Closing the data stream resets this content, so a later read reopens at the
				// current pointer.
				DbxRandomAccessContent.this.close();
			}
		});
		return dataInputStream;
	}

	@Override
	public long getFilePointer() throws IOException {
		return filePointer;
	}

	@Override
	public void seek(long newPosition) throws IOException {
		// Seeking to the current position keeps the open stream and avoids a reopen and re-skip.
		if (newPosition == filePointer) {
			return;
		}
		if (newPosition < 0) {
			throw new FileSystemException("Random access invalid position");
		}
		// close the dataInputStream to force next open
		if (dataInputStream != null)
			this.close();
		// Positions past the end are accepted; the next open simply reaches end of stream while
		// skipping.
		filePointer = newPosition;
	}

	@Override
	public long length() throws IOException {
		// The size comes from the file's content, not from the stream.
		return fileObject.getContent().getSize();
	}


	@Override
	public void close() throws IOException {
		if (dataInputStream != null) {
			dbxInputStream.close();
			DataInputStream oldstream = dataInputStream;
			// Cleared before oldstream.close(), since that calls back into this method through the
			// wrapper; the null check then stops the recursion.
			dataInputStream = null;
			oldstream.close();
			dbxInputStream = null;
		}
	}

}
