package com.bmc.arsys.api;

import java.io.Serializable;

/**
 * Stand-in for the AR System Java API's attachment: a file name, its size and its bytes.
 */
public class AttachmentValue implements Serializable {
	private final String name;
	private final long originalSize;
	private final byte[] content;

	public AttachmentValue(String name, long originalSize, byte[] content) {
		this.name = name;
		this.originalSize = originalSize;
		this.content = content;
	}
	public String getName() {
		return name;
	}
	public long getOriginalSize() {
		return originalSize;
	}
	public byte[] getContent() {
		return content;
	}
	@Override
	public String toString() {
		return name;
	}
}
