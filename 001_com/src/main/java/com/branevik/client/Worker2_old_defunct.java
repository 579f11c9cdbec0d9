/*
 * Declares an empty public class with no state or behavior.
 */
package com.branevik.client;

public class Worker2_old_defunct {}
