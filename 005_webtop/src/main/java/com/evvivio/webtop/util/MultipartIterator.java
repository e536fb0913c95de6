package com.evvivio.webtop.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.NameScope;

/**
 * Reads the parts of a multipart/form-data request one at a time. The content of each file part is
 * stored while it is read: in a new temporary file of tempPath (the system temporary folder if
 * tempPath is null), or, with the FileObject constructor, in the file of that name inside the given
 * folder, replacing it. The values of other fields are skipped. The content of the files in one
 * request may total maxSize bytes at most (no limit if maxSize is 0 or less); beyond that
 * getNextElement throws an IOException and the file being written is deleted.
 */
public class MultipartIterator {
	
	private static final Pattern BOUNDARY = Pattern.compile("(?i);\\s*boundary\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");
	private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))");
	
	private InputStream in;
	private byte[] buf;
	private int pos = 0;
	private int limit = 0;
	private boolean eof = false;
	private byte[] delimiter;
	private String charset;
	private long maxSize;
	private long fileBytes = 0;
	private String tempPath = null;
	private FileObject folder = null;
	private boolean finished = false;
	
	public MultipartIterator(HttpServletRequest request, int bufSize, long maxSize, String tempPath) throws IOException {
		this.tempPath = tempPath;
		init(request, bufSize, maxSize);
	}
	
	public MultipartIterator(HttpServletRequest request, int bufSize, long maxSize, FileObject folder) throws IOException {
		this.folder = folder;
		init(request, bufSize, maxSize);
	}
	
	private void init(HttpServletRequest request, int bufSize, long maxSize) throws IOException {
		String ctype = request.getContentType();
		Matcher m = (ctype == null) ? null : BOUNDARY.matcher(ctype);
		if (m == null || !ctype.toLowerCase().startsWith("multipart/form-data") || !m.find()) {
			throw new IOException("Not a multipart/form-data request");
		}
		String boundary = (m.group(1) != null) ? m.group(1) : m.group(2);
		this.maxSize = maxSize;
		this.charset = (request.getCharacterEncoding() != null) ? request.getCharacterEncoding() : "UTF-8";
		this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		this.buf = new byte[Math.max(bufSize, delimiter.length * 2)];
		this.in = request.getInputStream();
		// Every delimiter is "CRLF--boundary"; the body's first one has no CRLF before it, so one
		// is put in front of the body.
		buf[0] = '\r';
		buf[1] = '\n';
		limit = 2;
		// Skips the preamble.
		copyPart(null, false);
	}
	
	/**
	 * Reads the next part, storing its content if it is a file. Returns null after the last part.
	 */
	public MultipartElement getNextElement() throws IOException {
		if (finished) return null;
		fill(2);
		if (limit - pos >= 2 && buf[pos] == '-' && buf[pos+1] == '-') {
			finished = true;
			return null;
		}
		// The rest of the delimiter line, then the part's headers up to an empty line.
		readLine();
		String fileName = null;
		for (String line = readLine(); line.length() > 0; line = readLine()) {
			int ix = line.indexOf(':');
			if (ix > 0 && line.substring(0, ix).trim().equalsIgnoreCase("Content-Disposition")) {
				Matcher m = FILENAME.matcher(line.substring(ix + 1));
				if (m.find()) fileName = baseName((m.group(1) != null) ? m.group(1) : m.group(2).trim());
			}
		}
		
		if (fileName == null || fileName.length() == 0) {
			copyPart(null, fileName != null);
			return new MultipartElement(fileName, null, null);
		}
		if (folder != null) {
			FileObject fo = folder.resolveFile(fileName, NameScope.CHILD);
			OutputStream out = fo.getContent().getOutputStream();
			try {
				copyPart(out, true);
				out.close();
			} catch (IOException ex) {
				try { out.close(); } catch (IOException ex2) {}
				try { fo.delete(); } catch (IOException ex2) {}
				throw ex;
			}
			return new MultipartElement(fileName, null, fo);
		} else {
			File file = File.createTempFile("upload", ".tmp", (tempPath == null) ? null : new File(tempPath));
			OutputStream out = new FileOutputStream(file);
			try {
				copyPart(out, true);
				out.close();
			} catch (IOException ex) {
				try { out.close(); } catch (IOException ex2) {}
				file.delete();
				throw ex;
			}
			return new MultipartElement(fileName, file, null);
		}
	}
	
	private static String baseName(String name) {
		int ix = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(ix + 1);
	}
	
	/**
	 * Makes at least n bytes available from pos, unless the body ends first.
	 */
	private void fill(int n) throws IOException {
		if (limit - pos >= n || eof) return;
		System.arraycopy(buf, pos, buf, 0, limit - pos);
		limit -= pos;
		pos = 0;
		while (limit < n && !eof) {
			int len = in.read(buf, limit, buf.length - limit);
			if (len == -1) eof = true;
			else limit += len;
		}
	}
	
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			fill(2);
			if (limit - pos < 2) throw new IOException("Unexpected end of multipart request");
			if (buf[pos] == '\r' && buf[pos+1] == '\n') {
				pos += 2;
				return new String(line.toByteArray(), charset);
			}
			line.write(buf[pos++]);
		}
	}
	
	/**
	 * Passes the content up to the next delimiter to out (discarded if out is null) and moves past
	 * the delimiter. counted tells whether the content counts against maxSize.
	 */
	private void copyPart(OutputStream out, boolean counted) throws IOException {
		while (true) {
			fill(buf.length);
			int ix = indexOfDelimiter();
			if (ix >= 0) {
				write(out, ix - pos, counted);
				pos = ix + delimiter.length;
				return;
			}
			if (eof) throw new IOException("Unexpected end of multipart request");
			// The last bytes may be the start of a delimiter, so they wait for the next read.
			write(out, limit - pos - (delimiter.length - 1), counted);
		}
	}
	
	private void write(OutputStream out, int len, boolean counted) throws IOException {
		if (counted) {
			fileBytes += len;
			if (maxSize > 0 && fileBytes > maxSize) throw new IOException("Upload larger than " + maxSize + " bytes");
		}
		if (out != null) out.write(buf, pos, len);
		pos += len;
	}
	
	private int indexOfDelimiter() {
		int last = limit - delimiter.length;
		for (int i = pos; i <= last; i++) {
			int j = 0;
			while (j < delimiter.length && buf[i + j] == delimiter[j]) j++;
			if (j == delimiter.length) return i;
		}
		return -1;
	}
}
