package uk.co.lannono.smartswitch.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Intent;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import uk.co.lannono.smartswitch.Host;
import uk.co.lannono.smartswitch.SmartSwitchApp;
import uk.co.lannono.smartswitch.core.policy.PolicyDisplayInfo;

/**
 * A run's stand-in for the outside web servers, on 127.0.0.1: serves the pages it is given and
 * records each request as "METHOD /path?query", followed by a newline and the body if it has one.
 */
public final class LocalServer implements AutoCloseable
{
	/** A policies page with one policy, "Remote Policy", merged by ID and giving a hint. */
	public static final String POLICIES = "<policies xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" integration=\"mergeByID\">"
			+ "<policy id=\"remote1\" name=\"Remote Policy\"><agentHints>"
			+ "<hint hint=\"HIGH_DATA_VOLUME\" importance=\"1.0\" description=\"Remote hint\"/>"
			+ "</agentHints></policy></policies>";

	private final HttpServer server;
	private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final List<Intent> outside = new ArrayList<Intent>();

	public LocalServer() throws IOException
	{
		serve("/policies.xml", POLICIES);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			// Recorded before the answer, so a caller that has its answer finds its request here.
			requests.add(body.isEmpty() ? line : line + "\n" + body);
			byte[] page = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(UTF_8);
			exchange.sendResponseHeaders(200, page.length == 0 ? -1 : page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
	}

	public LocalServer serve(String path, String page)
	{
		pages.put(path, page);
		return this;
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public List<String> requests()
	{
		return requests;
	}

	/**
	 * The first request starting with the prefix, waited for as waitFor does.
	 */
	public String await(String prefix)
	{
		String[] found = new String[1];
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

	/**
	 * Waits for the threads the app's class started (its anonymous Thread subclasses) to end.
	 */
	public static void joinThreadsOf(Class<?> owner) throws InterruptedException
	{
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getClass().getName().startsWith(owner.getName() + "$"))
			{
				thread.join(10000);
			}
		}
	}

	public List<Intent> outside()
	{
		return outside;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
