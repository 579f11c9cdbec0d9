package com.branevik.utils.aws.glacier;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class TreeHash {
	
	/** Glacier always splits the data into 1MB chunks. */
	public static final int CHUNK = 1024 * 1024;
	
	private final List<byte[]> chunks = new ArrayList<byte[]>();
	private final MessageDigest current = sha256();
	private int currentLength = 0;
	private long total = 0;
	
	/** Feeds the next bytes into the hash. */
	public void update(byte[] b, int off, int len) {
		while (len > 0) {
			int n = Math.min(len, CHUNK - currentLength);
			current.update(b, off, n);
			currentLength += n;
			total += n;
			off += n;
			len -= n;
			if (currentLength == CHUNK) {
				chunks.add(current.digest());
				currentLength = 0;
			}
		}
	}
	
	public long length() {
		return total;
	}
	
	/**
	 * Finishes the hash and returns the tree hash of the bytes fed in.
	 */
	public byte[] digest() {
		if (currentLength > 0 || chunks.isEmpty()) chunks.add(current.digest());
		currentLength = 0;
		return combine(chunks);
	}
	
	/** Calculates the tree hash of these bytes. */
	public static byte[] of(byte[] b, int off, int len) {
		TreeHash t = new TreeHash();
		t.update(b, off, len);
		return t.digest();
	}
	
	/** Reads the whole stream and calculates the tree hash. */
	public static byte[] of(InputStream in) throws IOException {
		TreeHash t = new TreeHash();
		byte[] b = new byte[65536];
		int n;
		while ((n = in.read(b)) >= 0) {
			t.update(b, 0, n);
		}
		return t.digest();
	}
	
	/**
	 * Combines partial hashes into the whole hash.<br>
	 * The parts have to align with the 1MB tree hash leaves!
	 */
	public static byte[] combine(List<byte[]> hashes) {
		if (hashes.isEmpty()) {
			throw new IllegalArgumentException("nothing to combine");
		} else {
			List<byte[]> level = new ArrayList<byte[]>(hashes);
			while (level.size() > 1) {
				List<byte[]> next = new ArrayList<byte[]>((level.size() + 1) / 2);
				for (int x = 0; x + 1 < level.size(); x += 2) {
					MessageDigest md = sha256();
					md.update(level.get(x));
					md.update(level.get(x + 1));
					next.add(md.digest());
				}
				if (level.size() % 2 == 1) {
					next.add(level.get(level.size() - 1));
				}
				level = next;
			}
			return level.get(0);
		}
	}
	
	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
	
}
