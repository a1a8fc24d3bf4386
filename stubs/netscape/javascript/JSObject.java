// Stand-in for the browser Java plug-in's JavaScript bridge: the window of the page that holds an applet.
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JSObject {

	static Map<Applet, JSObject> windows = new ConcurrentHashMap<Applet, JSObject>();

	public abstract Object eval( String script ) throws JSException;

	public static JSObject getWindow( Applet applet ) {

		return windows.get( applet );

	}

	public static void setWindow( Applet applet, JSObject window ) {

		windows.put( applet, window );

	}

}
