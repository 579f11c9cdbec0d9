/*
 * Stand-in for org.boris.winrun4j.ServiceException, the exception a service's
 * serviceMain may throw to the Windows service host (no registry serves it).
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {
}
