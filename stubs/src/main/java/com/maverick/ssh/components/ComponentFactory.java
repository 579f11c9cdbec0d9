/*
 * Stand-in for the SSH server library (no registry serves it): a named set of algorithm
 * implementations (key exchanges, public key types) that the host picks from by name.
 */
package com.maverick.ssh.components;

import java.util.Hashtable;

public class ComponentFactory {
	private Hashtable supported = new Hashtable();

	public synchronized void add(String name, Class cls) {
		supported.put(name, cls);
	}

	public synchronized boolean contains(String name) {
		return supported.containsKey(name);
	}

	public synchronized void remove(String name) {
		supported.remove(name);
	}

	public synchronized String[] list() {
		return (String[])supported.keySet().toArray(new String[0]);
	}

	/** A new instance of the implementation installed under name. */
	public Object getInstance(String name) throws Exception {
		Class cls = (Class)supported.get(name);
		if(cls == null) throw new IllegalArgumentException(name + " is not supported");
		return cls.getDeclaredConstructor().newInstance();
	}
}
