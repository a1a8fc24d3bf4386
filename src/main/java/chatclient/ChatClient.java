/*
 * Keeps a line-based TCP connection to a chat server and relays traffic between it and the hosting
 * page's JavaScript. A worker thread loops in run: it connects with retries, then polls until a
 * line is ready. While polling it pulls outgoing text from the page and sends keep-alive "noop"
 * lines. It then reads one line, parses it as a single tag with MyXML, and ProcessData turns it
 * into a call to a page function through JSCall. SocketClose resets the shared socket, in and out
 * fields to null, and the loops check for that to start reconnecting.
 */
package chatclient;

import java.applet.Applet;
import java.awt.SystemColor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class ChatClient extends Applet implements Runnable {

	boolean debug = false;
	
	String ServerURL = "";
	String host = "";
	int port = 0;
	
	Socket socket = null;
	Thread thread = null;
	/**
	 * Set by destroy on the applet's thread and read by the worker loops, hence volatile.
	 */
	volatile boolean threadStop = false;

	/**
	 * Intervals in seconds, multiplied by 1000 against the millisecond clock; a server "confirm
	 * connect" may raise them.
	 */
	int SendNoopInterval = 2;
	int ConnLostInterval = 4;
	int TimeOut = 6;
	
	boolean NoopSent = false;
	/**
	 * Millisecond base for the noop, connection-lost and timeout checks; reset whenever a line is
	 * received.
	 */
	long start = new Date().getTime();

	BufferedReader in = null;
	PrintWriter out = null;
	String send = "";
	MyXML XML = new MyXML();

	/**
	 * Holds one parsed line: a tag name plus parallel names and vals arrays, of which only the
	 * first count entries are valid.
	 */
	private class MyXML { 

		String XMLLetters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_";
		// parser states: outside tag, tag name, whitespace, attribute name, before value, inside quoted value
		int XMLOut = 0, XMLName = 1, XMLSpace = 2, XMLAttrName = 3, XMLEq = 4, XMLAttrVal = 5;

		String source = "";
		String name = "";

		String[] names = new String[0];
		String[] vals = new String[0];
		int count = 0;

		public MyXML() { }

		public MyXML(String XML) {

			Init(XML);

		}

		/**
		 * Single-pass state machine in which one character can move through several states in the
		 * same iteration. Example <a x="1">: '<' stays outside; 'a' enters XMLName and is
		 * buffered; the space ends the name "a"; 'x' starts an attribute; '=' stores names[0]="x";
		 * the quote opens the value; '1' is buffered; the closing quote stores vals[0] and makes
		 * count 1.
		 */
		public void Init(String XML) {

			if ( XML == null ) XML = "";
			source = XML;

			name = "";
			count = 0;
			// Sized to the input length, which is more slots than the attributes one line can
			// hold.
			names = new String[XML.length()];
			vals = new String[XML.length()];
	
			int state = XMLOut;
			String buffer = "";
	
			for (int i=0; i<XML.length(); i++){
	
				if ( state == XMLOut && XMLLetters.indexOf(XML.charAt(i)) != -1) state = XMLName;

				if ( state == XMLName ){
	
				   if (XMLLetters.indexOf(XML.charAt(i)) == -1) {
					name = buffer;
					buffer = "";
					state = XMLSpace;
				   } else {
					buffer = buffer + XML.charAt(i);
				   }

				}

				if ( state == XMLSpace && XMLLetters.indexOf(XML.charAt(i)) != -1) state = XMLAttrName;

				if ( state == XMLAttrName ){
	
				   if (XMLLetters.indexOf(XML.charAt(i)) == -1) {
					names[count] = buffer;
					buffer = "";
					state = XMLEq;
				   } else {
					buffer = buffer + XML.charAt(i);
				   }

				}
		
				// The opening quote only switches state and is not buffered, because of the
				// else-if; other characters between a name and its quote are ignored.
				if ( state == XMLEq && XML.charAt(i) == '\"' ) {
		
					state = XMLAttrVal;
	
				} else if ( state == XMLAttrVal ){

				   // A quote preceded by a backslash stays inside the value; i-1 is valid because
				   // earlier characters led to this state.
				   if (XML.charAt(i) == '\"' && XML.charAt(i-1) != '\\') {
					vals[count++] = Script( buffer );
					buffer = "";
					state = XMLSpace;
				   } else {
					buffer = buffer + XML.charAt(i);
		
				   }

				}
	
			}

		}

		// a value as the page's script takes it in quotes: \" read as ", then \ " ' escaped
		String Script( String value ) {

			// Example: a\"b' becomes a"b', then a\"b', then a\"b\'.
			return value.replace("\\\"", "\"").replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");

		}

		/**
		 * Returns the value of the last attribute with that name, or "" if there is none.
		 */
		public String attribute( String name ) {

			String result = "";

			for (int i=0; i<count; i++) {
	
				if ( name.compareTo( names[i] ) == 0 ) { 
		
					result = vals[i];
		
				}
	
			}
			
			return result;
			
		}

	};
	

	public String getAppletInfo(){

		return "Chat Client 1.01. Copyright (C) Alex Sample. All rights reserved.";

	}

	public String[][] getParameterInfo(){

		String[][] pinfo = { { "ServerURL", "String", "" }, { "host", "String", "" }, { "port", "int", "" } };

		return pinfo;

	}

	/**
	 * Falls back to def when the page does not supply the parameter.
	 */
	private String getParameter( String key, String def ) {

		return ( getParameter(key) != null ? getParameter(key) : def );

	}

	public ChatClient() {

		try {
		
	    	jbInit();

		} catch(Exception e) {
			
	    	e.printStackTrace();

		}

	}

	private void jbInit() throws Exception{

		setBackground( SystemColor.controlLtHighlight );

	}

	/**
	 * A non-numeric port parameter makes parseInt throw. The worker starts before ServerURL is
	 * opened and its stream discarded.
	 */
	public void init() {

		ServerURL = getParameter("ServerURL","");

		host = getParameter("host","");
		port = Integer.parseInt( getParameter("port","0") );

		thread = new Thread(this);
		thread.start();
		
		try { URL url = new URL( ServerURL ); url.openStream().close(); } 
	    catch (MalformedURLException e) { e.printStackTrace(); } 
	    catch (IOException e) { e.printStackTrace(); } 

	}

	/**
	 * Sends "logoff" on an open connection before the stop flag ends the loops.
	 */
	public void destroy() {

		SocketClose("destroy",true);
		threadStop = true;

	}

	/**
	 * Script errors are only printed, so a missing page function does not stop the worker thread.
	 */
	private void JSCall( String script ) {

		MakeLog( script );

		try { JSObject.getWindow(this).eval( script ); } 
		catch (NullPointerException e) { e.printStackTrace(); } 
		catch (JSException e) { e.printStackTrace(); }

	}

	private void MakeLog( String message ) {

		if (!debug) return;

        System.out.println( new Date().toString() + ": " + message );

	}

	/**
	 * Tag names are tested one after another, so a line triggers at most the branch for its own
	 * name.
	 */
	private void ProcessData() {

		if ( XML.name.compareTo("restart") == 0 ) SocketClose("restart",false);

		if ( XML.name.compareTo("confirm") == 0 ) {

			if ( XML.attribute("action").compareTo("connect") == 0 ) { 

				// Each interval is at least 2 and at least 2 more than the one before. Example
				// noop1=1, noop2=3, noop3=20 gives 2, 4 and 20.
				SendNoopInterval = Integer.parseInt( XML.attribute("noop1") ) >= 2 ? Integer.parseInt( XML.attribute("noop1") ) : 2;
				ConnLostInterval = Integer.parseInt( XML.attribute("noop2") ) >= 2 + SendNoopInterval ? Integer.parseInt( XML.attribute("noop2") ) : 2 + SendNoopInterval;
				TimeOut = Integer.parseInt( XML.attribute("noop3") ) >= 2 + ConnLostInterval ? Integer.parseInt( XML.attribute("noop3") ) : 2 + ConnLostInterval;
				
				JSCall("ChatClientConnected();");

			}

			// Values were escaped by Script, so they can sit inside double-quoted script strings.
			if ( XML.attribute("action").compareTo("login") == 0 ) JSCall("ChatClientConfirmLogin(\"" + XML.attribute("user") + "\", \"" + XML.attribute("color") + "\");");
			if ( XML.attribute("action").compareTo("reconn") == 0 ) JSCall("ChatClientConfirmReconn(\"" + XML.attribute("user") + "\");");
			if ( XML.attribute("action").compareTo("enter") == 0 ) JSCall("ChatClientConfirmEnter(\"" + XML.attribute("room") + "\");");
			if ( XML.attribute("action").compareTo("exit") == 0 ) JSCall("ChatClientConfirmExit();");
			if ( XML.attribute("action").compareTo("tell") == 0 ) JSCall("ChatClientConfirmTell(\"" + XML.attribute("checksum") + "\");");

		}

		if ( XML.name.compareTo("login") == 0 ) {

			if ( XML.attribute("type").compareTo("userpass") == 0 ) JSCall("ChatClientLogin();");
			if ( XML.attribute("type").compareTo("userpass+") == 0 ) JSCall("ChatClientInvalidLogin();");

		}

		if ( XML.name.compareTo("logoff") == 0 ) {
			
			// Single quotes work here too, because Script also escapes '.
			JSCall("ChatClientLogoff('" + XML.attribute("msg") + "');");
			SocketClose("logoff",false);

		}

		if ( XML.name.compareTo("newroom") == 0 ) {
			
			String RoomList = "";
			
			// Every attribute value is taken in the order it appears, whatever its name: <newroom
			// n0="a" n1="b"> gives Array("a","b").
			for ( int i=0; i<XML.count; i++ ) RoomList += ( RoomList == "" ? "\"" + XML.vals[i] + "\"" : ",\"" + XML.vals[i] + "\"" ) ;

			JSCall("ChatClientNewRoom(Array(" + RoomList + "));");

		}

		if ( XML.name.compareTo("closeroom") == 0 ) JSCall("ChatClientCloseRoom(\"" + XML.attribute("n0") + "\");");

		if ( XML.name.compareTo("enter") == 0 ) {
			
			String UserList = "";
			
			for ( int i=0; i<XML.count; i++ ) UserList += ( UserList == "" ? "\"" + XML.vals[i] + "\"" : ",\"" + XML.vals[i] + "\"" );

			JSCall("ChatClientEnter(Array(" + UserList + "));");

		}

		if ( XML.name.compareTo("exit") == 0 ) JSCall("ChatClientExit(\"" + XML.attribute("n0") + "\");");
		
		if ( XML.name.compareTo("tell") == 0 ) JSCall("ChatClientTell(\"\",\"" + XML.attribute("color") + "\",\"" + XML.attribute("user") + "\",\"" + XML.attribute("msg") + "\");");

	}

	/**
	 * true marks that a line went out and suppresses further noops, moving start only earlier;
	 * false records the time a line arrived.
	 */
	private void SetNoopSent( boolean state ) {

		if (state) { start = Math.min( start, new Date().getTime() - SendNoopInterval ); }
		else { start = new Date().getTime(); }

		NoopSent = state;

	}
	
	/**
	 * Retries once a second until a socket opens or the thread is stopped. After TimeOut seconds
	 * without data, each failed round also tells the page that the connection is lost.
	 */
	private void SocketConnect() {

		while (socket == null && !threadStop) {

			try { thread.sleep(1000); } catch (InterruptedException e) { }

			if (new Date().getTime() > start + 1000 * TimeOut) { JSCall("ChatClientConnLost();"); }

			try {

				socket = new Socket( host, port );
				in = new BufferedReader(new InputStreamReader( socket.getInputStream() ) );
				out = new PrintWriter(socket.getOutputStream(), true);

				// Resets start to now, then marks a noop as already sent, so nothing goes out
				// until the server speaks.
				SetNoopSent( false );
				SetNoopSent( true );

				MakeLog("connected to the server");

			} catch (IOException e) { 

				SocketClose("connection failed",false);

			}

		}

	}

	/**
	 * Freezes the page, optionally says "logoff", and nulls the streams so run and SocketConnect
	 * reconnect.
	 */
	private void SocketClose( String reason, boolean logoff ) {

		MakeLog("socket close - " + reason);

		JSCall("ChatClientConnFreeze();");

		if ( logoff && out != null ) out.println("logoff");

		try { if ( socket != null ) socket.close(); } catch (IOException e) { e.printStackTrace(); }
		try { if ( in != null ) in.close(); } catch (IOException e) { e.printStackTrace(); }
		
		if ( out != null ) out.close();
		
		socket = null;
		in = null;
		out = null;

	}

	/**
	 * Drains the page's outbox by calling ChatClientSend until it returns an empty string. A
	 * "logoff" reply closes the connection instead of being written.
	 */
	private void TransferData() {

		try {

			while (true) {

				send = JSObject.getWindow(this).eval("ChatClientSend();").toString();

				if (send.length() == 0) return;

				if ( send.compareTo("logoff") == 0 ) {

					SocketClose("logoff",true);
					return;

				} else {
		
					MakeLog("write: " + send);
	
					out.println( send );
	
					SetNoopSent( true );

				}

			}

		} catch (JSException e) { e.printStackTrace(); } 

	}

	/**
	 * Polls every 100 ms. On each round it forwards page text and stops if that closed the socket.
	 * It sends one noop after SendNoopInterval seconds and closes after ConnLostInterval seconds.
	 * With the defaults 2 and 4, a noop goes out at 2 s and the socket closes at 4 s unless a line
	 * arrives.
	 */
	private void WaitForData() {

		try {

			while (!in.ready()) {

				try { thread.sleep(100); } catch (InterruptedException e) { }

				TransferData();

				if (socket == null) return;

				if (new Date().getTime() > start + 1000 * SendNoopInterval && !NoopSent) {

					MakeLog("write: noop");

					out.println("noop");

					SetNoopSent(true);

				}

				if (new Date().getTime() > start + 1000 * ConnLostInterval) {

					SocketClose("timeout",false);
					return;

				}

			}

		} catch (IOException e) { SocketClose("failed to check ready state",false); }

	}

	public void run() {

		JSCall("ChatClientToScreen(\"System: Started on " + new Date().toString() + "\", true);");

		while(true) {

			if (threadStop) break;

			try { thread.sleep(100); } catch (InterruptedException e) { }
			SocketConnect();

			if (socket == null) continue;
			WaitForData();

			if (socket == null) continue;

			try {

				// End of stream yields null, which Init turns into an empty source; that, like an
				// empty line, breaks the loop into the final logoff close.
				XML.Init( in.readLine() );
				
				if ( XML.source.length() != 0 ) {

					MakeLog("read: " + XML.source);
					SetNoopSent( false );
					ProcessData();

				} else {

					break;

				}

			} catch (IOException e) { SocketClose("failed to read",false); }

		}

		SocketClose("terminate",true);

	}

}
