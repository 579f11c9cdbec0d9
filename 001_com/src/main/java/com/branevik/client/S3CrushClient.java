package com.branevik.client;

import java.util.Vector;

/* The S3 client's type. Its S3 protocol is not in this build (Common.getClient makes no client for
   s3://); MailProtocolHelper tests for this type to log an S3 destination in with the folder as
   the client id. */
public class S3CrushClient extends GenericClient {

	public S3CrushClient(String url, String header, Vector log) {
		super(header, log);
		this.url = url;
	}
}
