/*
 * Tests ChatClient by hosting it in ChatPage stubs against a local ChatServer, typing tag lines
 * into each page and waiting for the JavaScript calls the client makes. Each test gets a fresh
 * server in startServer, and closeAll closes every page opened and stops whichever server is
 * current. The helpers build on await, which consumes a page's calls in order, so a later await on
 * the same page only sees calls made after the one matched before.
 */
package chatclient;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import browser.ChatPage;
import chatserver.ChatServer;

public class ChatClientTest {

	/**
	 * Stays 0 until startServer finds a port whose next port is also free; the loop retries while
	 * either ServerSocket fails to bind, and both close before ChatServer binds them.
	 */
	int port;
	ChatServer server;
	List<ChatPage> pages = new ArrayList<ChatPage>();
	/**
	 * Color from the most recent login; tests that need a user's color copy it before the next
	 * login overwrites it.
	 */
	String color;

	@Before
	public void startServer() throws Exception {

		// the server takes port and port + 1
		while (port == 0) try (ServerSocket free = new ServerSocket(0); ServerSocket http = new ServerSocket( free.getLocalPort() + 1 )) { port = free.getLocalPort(); } catch (IOException e) { }
		server = new ChatServer( port );

	}

	@After
	public void closeAll() {

		for (ChatPage page : pages) page.close();
		// After connectionLostAndBack this is the second server, since the test reassigns the
		// field.
		server.stop();

	}

	ChatPage open( int port ) {

		// ServerURL points at the HTTP side on port + 1, while host and port name the chat socket;
		// intervalMinimums passes its own listener's port here.
		ChatPage page = new ChatPage( "ServerURL=http://localhost:" + ( port + 1 ) + "/", "host=localhost", "port=" + port );
		pages.add( page );
		page.open();
		return page;

	}

	ChatPage login( String user ) throws Exception {

		ChatPage page = open( port );
		page.type( "<login user=\"" + user + "\" pass=\"pw\">" );
		// Splitting ChatClientConfirmLogin("ann", "#1a2b3c"); on quotes gives
		// "ChatClientConfirmLogin(", "ann", ", ", "#1a2b3c", ");", so index 3 is the color.
		color = await( page, "ChatClientConfirmLogin(" ).split("\"")[3];
		return page;

	}

	void enter( ChatPage page, String room ) throws Exception {

		page.type( "<enter room=\"" + room + "\">" );
		await( page, "ChatClientConfirmEnter(\"" + room + "\");" );

	}

	// waits up to 10 s for the page's call that starts with prefix; takes it and the calls before it off the list
	static String await( ChatPage page, String prefix ) throws Exception {

		// 100 scans with a 100 ms sleep after each failed one give the 10 s; holding the
		// synchronized list's lock keeps the applet from adding calls mid-scan or mid-clear.
		for (int wait=0; wait<100; wait++, Thread.sleep(100)) synchronized (page.calls) {

			for (int i=0; i<page.calls.size(); i++) if ( page.calls.get(i).startsWith( prefix ) ) {
				String call = page.calls.get(i);
				// Because matched calls are removed, awaiting the same prefix twice needs two
				// separate calls, as in logoff's two ChatClientExit("bob") waits.
				page.calls.subList( 0, i + 1 ).clear();
				return call;
			}

		}

		// fail throws, so the return is never reached.
		fail( prefix + " not in " + page.calls );
		return null;

	}

	@Test
	public void startAndLogin() throws Exception {

		ChatPage page = open( port );
		await( page, "ChatClientToScreen(\"System: Started on " );
		await( page, "ChatClientConnected();" );
		await( page, "ChatClientLogin();" );
		page.type("<login user=\"ann\" pass=\"\">");
		await( page, "ChatClientInvalidLogin();" );
		page.type("<login user=\"ann\" pass=\"pw\">");
		assertTrue( await( page, "ChatClientConfirmLogin(" ).matches("ChatClientConfirmLogin\\(\"ann\", \"#\\w{6}\"\\);") );

	}

	@Test
	public void rooms() throws Exception {

		// Ann opens lobby, so bob, outside any room, is told of it; bob entering gets the whole
		// member list while ann gets only bob; ann, the last to leave, closes the room for bob.
		ChatPage ann = login("ann"), bob = login("bob");
		enter( ann, "lobby" );
		await( ann, "ChatClientEnter(Array(\"ann\"));" );
		await( bob, "ChatClientNewRoom(Array(\"lobby\"));" );
		enter( bob, "lobby" );
		await( bob, "ChatClientEnter(Array(\"ann\",\"bob\"));" );
		await( ann, "ChatClientEnter(Array(\"bob\"));" );
		bob.type("<exit>");
		await( bob, "ChatClientConfirmExit();" );
		await( ann, "ChatClientExit(\"bob\");" );
		ann.type("<exit>");
		await( bob, "ChatClientCloseRoom(\"lobby\");" );

	}

	@Test
	public void tell() throws Exception {

		ChatPage ann = login("ann");
		String annColor = color;
		ChatPage bob = login("bob");
		enter( ann, "lobby" );
		enter( bob, "lobby" );
		// The typed msg holds a lone backslash and escaped quotes; the expected call shows the
		// backslash doubled for the JavaScript string while the \" pairs pass unchanged.
		ann.type("<tell msg=\"C:\\dir, say \\\"hi\\\"\" checksum=\"7\">");
		await( ann, "ChatClientConfirmTell(\"7\");" );
		await( bob, "ChatClientTell(\"\",\"" + annColor + "\",\"ann\",\"C:\\\\dir, say \\\"hi\\\"\");" );

	}

	@Test
	public void keepAlive() throws Exception {

		ChatPage page = open( port );
		await( page, "ChatClientConnected();" );
		// The stub server offers noop intervals of 2, 4 and 6 s and answers each noop line with
		// <noop>, so 5 s passes the 4 s mark without a freeze.
		Thread.sleep(5000);
		assertFalse( page.calls.toString(), page.calls.contains("ChatClientConnFreeze();") );

	}

	@Test
	public void connectionLostAndBack() throws Exception {

		ChatPage page = login("ann");
		// Stopping sends <restart> and closes the socket; the new server on the same port lets the
		// client reconnect, and reconn restores the user.
		server.stop();
		await( page, "ChatClientConnFreeze();" );
		await( page, "ChatClientConnLost();" );
		server = new ChatServer( port );
		await( page, "ChatClientConnected();" );
		page.type("<reconn user=\"ann\">");
		await( page, "ChatClientConfirmReconn(\"ann\");" );

	}

	@Test
	public void logoff() throws Exception {

		// The apostrophe checks that the single-quoted Logoff call escapes it as \'.
		ChatPage ann = login("o'hara"), bob = login("bob");
		enter( ann, "lobby" );
		enter( bob, "lobby" );
		bob.type("logoff");
		await( ann, "ChatClientExit(\"bob\");" );
		await( bob, "ChatClientConnected();" );
		bob = login("bob");
		enter( bob, "lobby" );
		// Closing the page without logoff also drops bob from the room, since the server drops a
		// connection when its socket ends.
		bob.close();
		await( ann, "ChatClientExit(\"bob\");" );
		login("o'hara");
		await( ann, "ChatClientLogoff('o\\'hara has logged in again elsewhere');" );

	}

	@Test
	public void intervalMinimums() throws Exception {

		try (ServerSocket fake = new ServerSocket(0)) {

			fake.setSoTimeout(5000);
			ChatPage page = open( fake.getLocalPort() );
			Socket socket = fake.accept();
			// Closing the listener after the first accept leaves nothing to accept a reconnect.
			fake.close();
			socket.setSoTimeout(5000);
			new PrintWriter( socket.getOutputStream(), true ).println("<confirm action=\"connect\" noop1=\"0\" noop2=\"1\" noop3=\"2\">");
			// The fake offers intervals 0, 1 and 2; the asserts require the noop no sooner than 2
			// s, freeze 4 s and lost 6 s after this moment.
			long start = System.currentTimeMillis();

			assertEquals( "noop", new BufferedReader( new InputStreamReader( socket.getInputStream() ) ).readLine() );
			assertTrue( System.currentTimeMillis() - start >= 2000 );
			await( page, "ChatClientConnFreeze();" );
			assertTrue( System.currentTimeMillis() - start >= 4000 );
			await( page, "ChatClientConnLost();" );
			assertTrue( System.currentTimeMillis() - start >= 6000 );

		}

	}

}
