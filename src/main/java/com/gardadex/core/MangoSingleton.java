package com.gardadex.core;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds the one HttpClient that every task shares. Its connection manager is thread safe and
 * keeps a pool of connections, so tasks running at the same time on a thread pool can each
 * execute a request on it.
 */
public class MangoSingleton {

	/**
	 * Milliseconds to wait for a connection to open.
	 */
	private static final int CONNECTION_TIMEOUT = 20000;
	/**
	 * Milliseconds to wait for data once connected.
	 */
	private static final int SOCKET_TIMEOUT = 30000;
	private static final int MAX_CONNECTIONS = 20;
	/**
	 * Almost every request goes to the same API host, so one route must allow several connections
	 * at once; the default is only 2.
	 */
	private static final int MAX_CONNECTIONS_PER_ROUTE = 10;

	private static MangoSingleton instance;

	private final HttpClient httpClient;

	private MangoSingleton() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(registry);
		connManager.setMaxTotal(MAX_CONNECTIONS);
		connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

		DefaultHttpClient client = new DefaultHttpClient(connManager);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		httpClient = client;
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized MangoSingleton getInstance() {
		if (instance == null) {
			instance = new MangoSingleton();
		}
		return instance;
	}

	/**
	 * Always the same client. Callers must not shut down its connection manager.
	 */
	public HttpClient getHttpClient() {
		return httpClient;
	}

}
