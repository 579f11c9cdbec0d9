package com.branevik.xml;

public class XmlReadContext {
	public int globalNodeCount = 0;
	public long currentBase64Bytes = 0;
	public long currentTextBytes = 0;

	public final int MAX_GLOBAL_NODES = 10_000_000; // Max elements allowed in the tree

	public final long MAX_BASE64_SIZE = 500 * 1024 * 1024;
	public final long MAX_BASE64_CHARS_PER_ELEMENT = 100 * 1024 * 1024; // Max single text node (~75MB Binary)
	public final long MAX_TEXT_BYTES = 1024L * 1024L * 1024L; // Max text bytes
	public final long MAX_GLOBAL_TEXT_BYTES = 1024L * 1024L * 1024L; // Max string length (Global)
}
