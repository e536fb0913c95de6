/*
 * fastStreamCopy pumps bytes through channels wrapped around the two streams, using one 64 KB
 * direct buffer, and closing the channels in try-with-resources closes the streams too. copyStream
 * only delegates to it. readStream holds the whole content in memory before decoding it.
 */
package com.evvivio.webtop.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

/**
 * The copy methods copy the whole input and then close both streams.
 */
public class IOUtils {
	
	public static void fastStreamCopy(InputStream in, OutputStream out) throws IOException {
		try (ReadableByteChannel src = Channels.newChannel(in); WritableByteChannel dest = Channels.newChannel(out)) {
			ByteBuffer buffer = ByteBuffer.allocateDirect(65536);
			while (src.read(buffer) != -1) {
				// flip exposes just the bytes read; the loop below repeats because one write may
				// take only part of them.
				buffer.flip();
				while (buffer.hasRemaining()) dest.write(buffer);
				buffer.clear();
			}
		}
	}
	
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		fastStreamCopy(in, out);
	}
	
	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int len;
			while ((len = is.read(b)) != -1) baos.write(b, 0, len);
			// Decoding once at the end keeps a UTF-8 character split across two 8192-byte reads
			// whole.
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
