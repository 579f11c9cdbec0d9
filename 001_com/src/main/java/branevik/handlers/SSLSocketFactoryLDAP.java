package branevik.handlers;

import com.branevik.client.TrustManagerCustom;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A TLS socket factory that accepts any server certificate, for connections
 * whose settings say to accept any certificate (LDAP, mail stores). Named by
 * class name in the mail settings, so it has a static getDefault().
 */
public class SSLSocketFactoryLDAP extends SSLSocketFactory {

	SSLSocketFactory factory = null;

	public SSLSocketFactoryLDAP() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new TrustManagerCustom() }, Common.rn);
			factory = ctx.getSocketFactory();
		} catch (Exception e) {
			Log.log("SERVER", 0, e);
		}
	}

	public static SocketFactory getDefault() {
		return new SSLSocketFactoryLDAP();
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return factory.createSocket(s, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
