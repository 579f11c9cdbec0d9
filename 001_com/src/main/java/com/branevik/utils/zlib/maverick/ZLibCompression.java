/*
 * Adapts SshZlib to the maverick SshCompression interface as the "zlib" algorithm. init builds one
 * stream for one direction, and compress or uncompress then hand each packet to that stream. Both
 * fail with IOException until init has run.
 */
package com.branevik.utils.zlib.maverick;

import com.branevik.utils.zlib.SshZlib;
import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.compression.SshCompression;

import java.io.IOException;

public class ZLibCompression implements SshCompression {

	private SshZlib zlib;

	@Override
	public String getAlgorithm() {
		return "zlib";
	}

	@Override
	public void init(int type, int level) {
		// Calling init again frees the previous stream's zlib resources before a fresh one
		// replaces it, so no compression history carries over from the old stream.
		if (zlib != null) {
			zlib.end();
		}
		// type 1 selects compression, anything else decompression
		zlib = (type == 1) ? SshZlib.compressor(level) : SshZlib.decompressor();
	}

	@Override
	public boolean isDelayed() {
		return false;
	}

	@Override
	public byte[] compress(byte[] data, int offset, int length) throws IOException {
		if (zlib == null) {
			throw new IOException("zlib compression used before init()");
		}
		return zlib.compress(data, offset, length);
	}

	@Override
	public byte[] uncompress(byte[] data, int offset, int length) throws IOException {
		if (zlib == null) {
			throw new IOException("zlib compression used before init()");
		}
		return zlib.uncompress(data, offset, length);
	}

	@Override
	public SecurityLevel getSecurityLevel() {
		return SecurityLevel.NONE;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
