/*
 * Stores a caller's InputStream in the inherited source field, without checking it and without
 * copying it.
 */
package com.evvivio.webtop.drm;

import com.evvivio.webtop.MessageContentProvider;

import java.io.InputStream;

public class DrmMessageEml extends MessageContentProvider {
	

	public DrmMessageEml(InputStream source) {
		super.source = source;	
	}

	
}
