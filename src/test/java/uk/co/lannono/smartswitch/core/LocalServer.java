/*
 * Runs the JDK's embedded HTTP or HTTPS server on a free loopback port. One handler serves every
 * path: it records the request, then answers 200 with the page registered for that path or with no
 * body. Tests build it with the public constructor or https(), register pages with serve(), give
 * url() to the app and wait for its requests with await() or awaitRemotePolicy(), both of which
 * poll through waitFor and Host.waitFor. trustLocalhost() installs one process-wide SSL context,
 * shared by every HTTPS instance and by the app's own HTTPS connections; close() stops the server.
 */
package uk.co.lannono.smartswitch.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Intent;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.policy.PolicyDisplayInfo;

/**
 * A run's stand-in for the outside web servers, on 127.0.0.1 (or, over TLS, on localhost): serves the pages it is given and
 * records each request as "METHOD /path?query", followed by a newline and the body if it has one.
 */
public final class LocalServer implements AutoCloseable
{
	/** A policies page with one policy, "Remote Policy", merged by ID and giving a hint. */
	public static final String POLICIES = "<policies xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" integration=\"mergeByID\">"
			+ "<policy id=\"remote1\" name=\"Remote Policy\"><agentHints>"
			+ "<hint hint=\"HIGH_DATA_VOLUME\" importance=\"1.0\" description=\"Remote hint\"/>"
			+ "</agentHints></policy></policies>";

	/**
	 * Either an HttpServer or an HttpsServer, and url() picks its scheme by which one it is.
	 */
	private final HttpServer server;
	/**
	 * Keyed by path without query; concurrent because the test thread writes pages while server
	 * threads read them.
	 */
	private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	/**
	 * Copy-on-write, so await can iterate while handler threads append, without a
	 * ConcurrentModificationException.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Handed to Host.waitFor on every wait, so the intents it collects build up over all the waits
	 * of this instance.
	 */
	private final List<Intent> outside = new ArrayList<Intent>();
	/** The JVM's default SSL context, with the key pair for localhost that keytool made. */
	private static SSLContext tls;

	public LocalServer() throws IOException
	{
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		this(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
	}

	/**
	 * A server over TLS, with the key pair for localhost that trustLocalhost set up.
	 */
	public static LocalServer https() throws Exception
	{
		// Runs first so tls is set before the configurator is built from it.
		trustLocalhost();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The shared context makes the server present the localhost certificate.
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return new LocalServer(server);
	}

	/**
	 * The host's trust, as a device's trust store holds its own server's certificate: a key pair for
	 * localhost, made by keytool once a run, becomes the JVM's default SSL context and trusts
	 * itself. TestSmartSwitchApp calls it before the app starts, because the platform's https
	 * socket factory keeps the default it finds first.
	 */
	public static void trustLocalhost() throws Exception
	{
		// Once per JVM: later calls keep the context that the platform's socket factory already
		// took.
		if (tls != null)
		{
			return;
		}
		// A path already in this system property, set below or given to the JVM, skips keytool, so
		// the key pair is made at most once per JVM even when this class's static state is fresh.
		String path = System.getProperty("localserver.keystore");
		if (path == null)
		{
			File store = File.createTempFile("localhost", ".p12");
			// Only the unique name is kept: the empty file is removed so keytool writes a new
			// keystore at that path, and deleteOnExit removes it when the JVM exits.
			store.delete();
			store.deleteOnExit();
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			// An RSA pair for CN and SAN localhost, valid for two days, in PKCS12; inheritIO puts
			// keytool's output in the test log.
			Process made = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
					"-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
			// A nonzero exit stops the set-up before any context is built from a keystore that may
			// not exist.
			if (made.waitFor() != 0)
			{
				throw new IOException("keytool failed");
			}
			path = store.getPath();
			System.setProperty("localserver.keystore", path);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path))
		{
			// Opened with the same store password passed to keytool, which also unlocks the key
			// below.
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		// A separate trust store that holds only the localhost certificate, so this context trusts
		// that certificate and no other.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls initialises an empty store, which must happen before any entry is
		// set.
		trusted.load(null, null);
		trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
		// Sets both defaults: the SSLContext default for code that asks for it, and the socket
		// factory that HttpsURLConnection uses for connections opened afterwards.
		SSLContext.setDefault(tls);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	private LocalServer(HttpServer server)
	{
		this.server = server;
		serve("/policies.xml", POLICIES);
		// One context at the root catches every path.
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			// Recorded before the answer, so a caller that has its answer finds its request here.
			requests.add(body.isEmpty() ? line : line + "\n" + body);
			// The page is found by path alone, so a query string never changes the answer; an
			// unregistered path gets an empty page.
			byte[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(UTF_8);
			// A length of -1 sends 200 with no body, the answer for any unregistered path.
			exchange.sendResponseHeaders(200, page.length == 0 ? -1 : page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		// Started here, so each instance is already listening when it is returned.
		server.start();
	}

	public LocalServer serve(String path, String page)
	{
		// Replaces any earlier page at the path, including the default /policies.xml; returns this
		// so calls chain.
		pages.put(path, page);
		return this;
	}

	public String url(String path)
	{
		String origin = server instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:";
		return origin + server.getAddress().getPort() + path;
	}

	public List<String> requests()
	{
		// The live list, so it also shows requests that arrive after it is fetched.
		return requests;
	}

	/**
	 * The first request starting with the prefix, waited for as waitFor does.
	 */
	public String await(String prefix)
	{
		// A one-element array lets the lambda hand its match back out.
		String[] found = new String[1];
		// The message is built when the wait begins, so on failure it lists the requests seen at
		// that point.
		waitFor("a request " + prefix + " (got " + requests + ")", () -> {
			for (String request : requests)
			{
				if (request.startsWith(prefix))
				{
					found[0] = request;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Waits for the app to fetch POLICIES from /policies.xml and list its policy.
	 */
	public void awaitRemotePolicy(SmartSwitchApp app)
	{
		// The first wait shows the fetch was made; the second shows the parsed policy reached the
		// core service.
		await("GET /policies.xml");
		waitFor("Remote Policy listed", () -> {
			try
			{
				for (PolicyDisplayInfo info : app.getCoreServiceConnection().getPolicyDisplayInfos())
				{
					if ("Remote Policy".equals(info.getTitle()))
					{
						return true;
					}
				}
				return false;
			}
			catch (RemoteException e)
			{
				// Wrapped as an AssertionError so a failed remote call fails the test at once.
				throw new AssertionError(e);
			}
		});
	}

	/**
	 * Host.waitFor, keeping the started-service intents for services outside the app in outside().
	 */
	public void waitFor(String what, BooleanSupplier done)
	{
		Host.waitFor(what, done, outside);
	}

	public List<Intent> outside()
	{
		return outside;
	}

	@Override
	public void close()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
