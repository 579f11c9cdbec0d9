/*
 * Stand-in for org.boris.winrun4j.AbstractService, the Windows service host's
 * base class (no registry serves it). The host calls serviceMain with the
 * service's arguments and sets shutdown when Windows asks the service to stop.
 */
package org.boris.winrun4j;

public abstract class AbstractService {

	protected volatile boolean shutdown = false;

	public abstract int serviceMain(String[] args) throws ServiceException;
}
