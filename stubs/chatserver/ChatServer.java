// Stand-in for the chat server that ChatClient talks to: a small working chat server, written from what
// ChatClient reads and sends. It serves the chat on PORT and answers ServerURL's HTTP GET on PORT+1.
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class ChatServer {

	// one tag line: <name attr="value" ...>, a " inside a value written \"
	static Pattern Name = Pattern.compile("\\w+"), Attr = Pattern.compile("(\\w+)=\"((?:\\\\\"|[^\"])*)\"");

	ServerSocket server;
	HttpServer http;
	List<Conn> conns = new ArrayList<Conn>();

	class Conn extends Thread {

		Socket socket;
		PrintWriter out;
		String user = "";
		String room = "";

		Conn( Socket socket ) throws IOException {

			this.socket = socket;
			out = new PrintWriter( socket.getOutputStream(), true );

		}

		public void run() {

			try {

				BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
				for (String line = in.readLine(); line != null; line = in.readLine()) Process( this, line );

			} catch (IOException e) { }

			Drop( this );

		}

		void Send( String line ) { out.println( line ); }

		void Close() { try { socket.close(); } catch (IOException e) { } }

	}

	public ChatServer( int port ) throws IOException {

		server = new ServerSocket( port );

		http = HttpServer.create( new InetSocketAddress( port + 1 ), 0 );
		http.createContext( "/", exchange -> {
			System.out.println( "GET " + exchange.getRequestURI() );
			exchange.sendResponseHeaders( 200, -1 );
			exchange.close();
		} );
		http.start();

		new Thread( this::Accept ).start();

	}

	void Accept() {

		try {

			while (true) {

				Conn conn = new Conn( server.accept() );

				synchronized (this) {
					conns.add( conn );
					conn.Send("<confirm action=\"connect\" noop1=\"2\" noop2=\"4\" noop3=\"6\">");
					conn.Send("<login type=\"userpass\">");
				}

				conn.start();

			}

		} catch (IOException e) { }

	}

	public synchronized void stop() {

		for (Conn conn : conns) { conn.Send("<restart>"); conn.Close(); }
		conns.clear();

		try { server.close(); } catch (IOException e) { }
		http.stop(0);

	}

	synchronized void Process( Conn conn, String line ) {

		Matcher m = Name.matcher( line );
		String name = m.find() ? m.group() : "";

		Map<String, String> attr = new HashMap<String, String>();
		for (m = Attr.matcher( line ); m.find(); ) attr.put( m.group(1), m.group(2) );

		String user = attr.getOrDefault( "user", "" );

		if ( name.compareTo("logoff") == 0 ) {

			Drop( conn );

		} else if ( name.compareTo("login") == 0 && ( user.length() == 0 || attr.getOrDefault( "pass", "" ).length() == 0 ) ) {

			conn.Send("<login type=\"userpass+\">");

		} else if ( name.compareTo("login") == 0 || name.compareTo("reconn") == 0 && user.length() != 0 ) {

			for (Conn other : new ArrayList<Conn>( conns ))
				if ( other != conn && other.user.compareTo( user ) == 0 ) { other.Send("<logoff msg=\"" + user + " has logged in again elsewhere\">"); Drop( other ); }

			conn.user = user;
			conn.Send( name.compareTo("login") == 0 ? "<confirm action=\"login\" user=\"" + user + "\" color=\"" + Color( user ) + "\">" : "<confirm action=\"reconn\" user=\"" + user + "\">" );

			LinkedHashSet<String> rooms = new LinkedHashSet<String>();
			for (Conn other : conns) if ( other.room.length() != 0 ) rooms.add( other.room );
			if ( !rooms.isEmpty() ) conn.Send( "<newroom" + List( new ArrayList<String>( rooms ) ) + ">" );

		} else if ( !name.matches("reconn|enter|exit|tell") ) {

			conn.Send("<noop>");

		} else if ( conn.user.length() == 0 || name.compareTo("reconn") == 0 ) {

			conn.Send("<login type=\"userpass\">");

		} else if ( name.compareTo("enter") == 0 ) {

			Exit( conn );

			String room = attr.getOrDefault( "room", "" );
			if ( Members( room ).isEmpty() ) for (Conn other : conns) other.Send( "<newroom n0=\"" + room + "\">" );

			conn.room = room;
			conn.Send( "<confirm action=\"enter\" room=\"" + room + "\">" );

			List<String> users = new ArrayList<String>();
			for (Conn other : Members( room )) users.add( other.user );
			conn.Send( "<enter" + List( users ) + ">" );

			for (Conn other : Members( room )) if ( other != conn ) other.Send( "<enter n0=\"" + conn.user + "\">" );

		} else if ( name.compareTo("exit") == 0 ) {

			Exit( conn );
			conn.Send("<confirm action=\"exit\">");

		} else {

			conn.Send( "<confirm action=\"tell\" checksum=\"" + attr.getOrDefault( "checksum", "" ) + "\">" );

			for (Conn other : Members( conn.room ))
				if ( other != conn ) other.Send( "<tell user=\"" + conn.user + "\" color=\"" + Color( conn.user ) + "\" msg=\"" + attr.getOrDefault( "msg", "" ) + "\">" );

		}

	}

	synchronized void Drop( Conn conn ) {

		Exit( conn );
		conns.remove( conn );
		conn.Close();

	}

	void Exit( Conn conn ) {

		String room = conn.room;
		if ( room.length() == 0 ) return;

		conn.room = "";
		for (Conn other : Members( room )) other.Send( "<exit n0=\"" + conn.user + "\">" );

		if ( Members( room ).isEmpty() ) for (Conn other : conns) other.Send( "<closeroom n0=\"" + room + "\">" );

	}

	List<Conn> Members( String room ) {

		List<Conn> members = new ArrayList<Conn>();
		for (Conn conn : conns) if ( room.length() != 0 && conn.room.compareTo( room ) == 0 ) members.add( conn );
		return members;

	}

	static String Color( String user ) {

		return String.format( "#%06x", user.hashCode() & 0x7f7f7f );

	}

	static String List( List<String> values ) {

		String list = "";
		for (int i=0; i<values.size(); i++) list += " n" + i + "=\"" + values.get(i) + "\"";
		return list;

	}

	public static void main( String[] args ) throws IOException {

		ChatServer server = new ChatServer( Integer.parseInt( args[0] ) );
		Runtime.getRuntime().addShutdownHook( new Thread( server::stop ) );

	}

}
