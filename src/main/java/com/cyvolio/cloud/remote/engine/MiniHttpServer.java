/*
 * Runs a small multi-threaded HTTP server. An AcceptThread binds its port when it is constructed,
 * then loops accepting sockets. Each socket is bound to a DefaultHttpServerConnection with the
 * shared parameters and handed to its own daemon ConnectionThread. Every ConnectionThread calls
 * the one shared HttpService, which adds standard response headers and routes every request to a
 * single RemoteHttpHandler. It keeps doing so until the connection closes, the thread is
 * interrupted or an error occurs. The caller must construct and start the AcceptThread, and
 * interrupting it ends the accept loop at its next check.
 */
package com.cyvolio.cloud.remote.engine;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ImmutableHttpProcessor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import com.cyvolio.cloud.remote.RemoteHttpHandler;

public class MiniHttpServer
{

	public static class AcceptThread extends Thread
	{
		private final ServerSocket serverSocket;
		private final HttpService httpService;
		private final HttpParams params;

		public AcceptThread(int port) throws IOException
		{
			// Binding here means a busy or refused port makes the constructor throw IOException
			// before any thread starts.
			this.serverSocket = new ServerSocket(port);
			// These interceptors add Date, Server, content-length or transfer-encoding, and
			// Connection headers to every response.
			ImmutableHttpProcessor httpproc = new ImmutableHttpProcessor(new HttpResponseInterceptor[] { new ResponseDate(),
					new ResponseServer(), new ResponseContent(), new ResponseConnControl() });

			// Set up the HTTP parameters
			this.params = new BasicHttpParams();
			// SO_TIMEOUT reaches each accepted connection through conn.bind in run, so a client
			// idle for more than 5000 ms makes the read fail and ends that connection thread.
			// ORIGIN_SERVER is the text ResponseServer writes into the Server header.
			this.params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000).setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
					8 * 1024).setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false).setBooleanParameter(
					CoreConnectionPNames.TCP_NODELAY, true).setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");

			// Set up request handlers
			HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
			// The "*" pattern matches every request path, so one handler instance serves all
			// connections, possibly from several threads at once.
			reqistry.register("*", new RemoteHttpHandler());

			// Set up the HTTP service
			this.httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			this.httpService.setParams(this.params);
			this.httpService.setHandlerResolver(reqistry);
		}

		@Override
		public void run()
		{
			System.out.println("Listening on port " + this.serverSocket.getLocalPort());
			System.out.println("Thread.interrupted = " + Thread.interrupted());
			// Any I/O error from accept or bind ends this loop, so the server stops accepting
			// after the first such failure.
			while (!Thread.interrupted())
			{
				try
				{
					// Set up HTTP connection
					Socket socket = this.serverSocket.accept();
					DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
					System.out.println("Incoming connection from " + socket.getInetAddress());
					conn.bind(socket, this.params);

					// Start worker thread
					Thread t = new ConnectionThread(this.httpService, conn);
					// Daemon threads let the process exit while client connections are still open.
					t.setDaemon(true);
					t.start();
				}
				catch (InterruptedIOException ex)
				{
					break;
				}
				catch (IOException e)
				{
					System.err.println("I/O error initialising connection thread: " + e.getMessage());
					break;
				}
			}
		}
	}

	static class ConnectionThread extends Thread
	{

		private final HttpService httpService;
		private final HttpServerConnection conn;

		public ConnectionThread(HttpService httpService, HttpServerConnection conn)
		{
			super();
			this.httpService = httpService;
			this.conn = conn;
		}

		@Override
		public void run()
		{
			System.out.println("New connection thread");
			// One context is created per connection and shared by every request handled on it.
			HttpContext context = new BasicHttpContext(null);
			try
			{
				// Keep-alive lets one connection carry several requests; the loop ends once the
				// reuse strategy or the client closes it.
				while (!Thread.interrupted() && this.conn.isOpen())
				{
					this.httpService.handleRequest(this.conn, context);
				}
			}
			catch (ConnectionClosedException ex)
			{
				System.err.println("Client closed connection");
			}
			catch (IOException ex)
			{
				System.err.println("I/O error: " + ex.getMessage());
			}
			catch (HttpException ex)
			{
				System.err.println("Unrecoverable HTTP protocol violation: " + ex.getMessage());
			}
			finally
			{
				try
				{
					// This runs on every exit path and closes the socket abruptly; any failure
					// while doing so is ignored.
					this.conn.shutdown();
				}
				catch (IOException ignore)
				{
				}
			}
		}

	}
}
