package net.talveren.asdk.core.request;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Blocking HTTP client that honours the JVM's proxy settings.
 */
public class GreeHttpClient {
	private static final CloseableHttpClient sClient = HttpClients.custom().useSystemProperties()
			.setSSLSocketFactory(new TlsSocketFactory()).build();

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return sClient.execute(request);
	}

	/**
	 * https over the platform's TLS sockets. The client's own SSLConnectionSocketFactory cannot load
	 * on Android: the platform's older org.apache.http.conn.ssl verifier classes hide the ones it
	 * needs (NoSuchFieldError INSTANCE).
	 */
	private static class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
			}
			return ssl;
		}
	}
}
