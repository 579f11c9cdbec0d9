package com.branevik.job.utils.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory mail tasks name (mail.*.ssl.socketFactory.class)
 * when certificates must be checked: the JVM's trusted authorities, and every
 * socket it makes checks the server's name against its certificate.
 */
public class StrictValidatingSSLSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	public static SocketFactory getDefault() {
		return new StrictValidatingSSLSocketFactory();
	}

	private Socket strict(Socket s) {
		if (s instanceof SSLSocket) {
			SSLParameters p = ((SSLSocket) s).getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) s).setSSLParameters(p);
		}
		return s;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return strict(factory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return strict(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return strict(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return strict(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return strict(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return strict(factory.createSocket(address, port, localAddress, localPort));
	}
}
