/*
 * Stand-in for net.nfs4.client.Nfs4FileInfo of the NFSv4.1 client library (no registry serves it):
 * the attributes of one item as GETATTR or READDIR gives them.
 */
package net.nfs4.client;

public class Nfs4FileInfo {

	String name;
	boolean directory;
	boolean symbolicLink;
	String owner;
	String ownerGroup;
	long modifiedMillis;
	long size;

	Nfs4FileInfo(String name, boolean directory, boolean symbolicLink, String owner, String ownerGroup, long modifiedMillis, long size) {
		this.name = name;
		this.directory = directory;
		this.symbolicLink = symbolicLink;
		this.owner = owner;
		this.ownerGroup = ownerGroup;
		this.modifiedMillis = modifiedMillis;
		this.size = size;
	}

	public String name() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isSymbolicLink() {
		return symbolicLink;
	}

	public String owner() {
		return owner;
	}

	public String ownerGroup() {
		return ownerGroup;
	}

	public long modifiedMillis() {
		return modifiedMillis;
	}

	public long size() {
		return size;
	}
}
