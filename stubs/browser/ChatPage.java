// Stand-in for the web page and the browser's Java plug-in that host the ChatClient applet:
// it gives the applet its parameters and the page's window, types the user's lines and shows the page's calls.
package browser;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import chatclient.ChatClient;
import netscape.javascript.JSObject;

public class ChatPage extends JSObject implements AppletStub {

	Map<String, String> params = new HashMap<String, String>();
	Queue<String> typed = new ConcurrentLinkedQueue<String>();
	public List<String> calls = Collections.synchronizedList( new ArrayList<String>() );
	ChatClient applet = new ChatClient();

	public ChatPage( String... args ) {

		for (String arg : args) params.put( arg.substring( 0, arg.indexOf('=') ), arg.substring( arg.indexOf('=') + 1 ) );

		applet.setStub( this );
		JSObject.setWindow( applet, this );

	}

	public void open() {

		applet.init();
		applet.start();

	}

	public void type( String line ) {

		typed.add( line );

	}

	public void close() {

		applet.stop();
		applet.destroy();

	}

	public Object eval( String script ) {

		// Only "ChatClientSend();" gets a result, the next typed line or ""; any other script is
		// just printed and recorded, unlike a browser, which runs it in the page.
		if ( script.compareTo("ChatClientSend();") == 0 ) return typed.isEmpty() ? "" : typed.poll();

		System.out.println( script );
		calls.add( script );
		return null;

	}

	public String getParameter( String name ) { return params.get( name ); }

	public boolean isActive() { return true; }

	public URL getDocumentBase() { return null; }

	public URL getCodeBase() { return null; }

	public AppletContext getAppletContext() { return null; }

	public void appletResize( int width, int height ) { }

	public static void main( String[] args ) throws IOException {

		ChatPage page = new ChatPage( args );
		page.open();

		BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
		for (String line = in.readLine(); line != null; line = in.readLine()) page.type( line );

		page.close();
		System.exit(0);

	}

}
