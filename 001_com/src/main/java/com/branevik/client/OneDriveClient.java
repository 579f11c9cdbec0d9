/*
 * A OneDrive client that reuses MicrosoftGraphClient unchanged, passing its constructor arguments
 * straight through.
 */
package com.branevik.client;

import java.util.Vector;

public class OneDriveClient extends MicrosoftGraphClient {
	public OneDriveClient(String url, String header, Vector log) {
		super(url, header, log);
	}
}
