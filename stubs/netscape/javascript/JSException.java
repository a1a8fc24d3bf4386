// Stand-in for the browser Java plug-in's JavaScript bridge: an error from the page's JavaScript.
package netscape.javascript;

public class JSException extends RuntimeException { }
