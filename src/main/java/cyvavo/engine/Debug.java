/*
 * Routes debug text by one static mode that the whole program shares. writeLine prints user text
 * only in USER or USER_INTERNAL mode. writeLineInternal holds internal text until flush in
 * INTERNAL mode, or prints it at once in USER_INTERNAL. The constructors and setDebugAction only
 * set that mode.
 */
package cyvavo.engine;

import java.util.ArrayList;

public class Debug {
	public static enum DebugAction {NONE, USER, INTERNAL, USER_INTERNAL };
	
	static ArrayList<String> debug = new ArrayList<String>();
	/**
	 * Starts null, and until a mode is set every write and flush does nothing.
	 */
	static DebugAction debugAction;
	static boolean useDebug = false;
	
	public Debug() {
	}
	
	public Debug(DebugAction debugAction) {
		Debug.debugAction = debugAction;
	}
	
	public static void setDebugAction(DebugAction debugAction) {		
		Debug.debugAction = debugAction;
	}
	
	public static DebugAction getDebugAction() {
		return debugAction;
	}

	// buffer internal debug output (printed on flush)
	public static void writeLineInternal(String s) {
		if(debugAction==DebugAction.INTERNAL)
			debug.add(s);
		else if(debugAction==DebugAction.USER_INTERNAL)
			System.out.println(s);
	}
	
	// buffer internal debug output (printed on flush)
	public static void writeLineInternal(Object obj) {
		if(debugAction==DebugAction.INTERNAL) {
			debug.add(String.valueOf(obj));
			
		} else if(debugAction==DebugAction.USER_INTERNAL)
			System.out.println(String.valueOf(obj));
	}

	// write to stdout
	public static void writeLine(String s) {
		if(debugAction==DebugAction.USER || debugAction==DebugAction.USER_INTERNAL)
			System.out.println(s);
	}	
	
	public static void writeLine(Object obj) {
		if(debugAction==DebugAction.USER || debugAction==DebugAction.USER_INTERNAL)
			System.out.println(String.valueOf(obj));
	}
	
	public static void flush() {
		// Prints the held lines in order and leaves the list as it is.
		if(debugAction==DebugAction.INTERNAL) {
    		for(String s: debug) {
				System.out.println(s);
			}
		}

	}
}
