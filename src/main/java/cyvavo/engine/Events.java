/*
 * Collects keyboard and mouse input from GLFW callbacks into static buffers, so the static append
 * methods run without an instance while every Events object reads and clears the same shared
 * state. Key presses are always buffered, while clicks, a single latest pointer position and a
 * timed mouse track are kept only when their enable flags are set. Buffered keys, clicks and track
 * points carry a Timing stamp taken when they arrive. Key specifications such as "a{space}" become
 * GLFW codes through convertKeys, are matched against the buffer by checkKeys, and turn back into
 * text through convertGLFWKeyToStr. clear resets buffers and flags between uses.
 */
package cyvavo.engine;

import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.graphics.IGraphics;
import cyvavo.engine.utils.RectangleD;

import java.awt.Point;
import java.util.ArrayList;

import static org.lwjgl.glfw.GLFW.*;

public class Events {
	public boolean keyboardEnabled = false;
	/**
	 * Static so the static callback appendMouseButton can read it; clear also turns it off.
	 */
	public static boolean mouseDownEnabled = false;
	public boolean mouseWheelEnabled = false;
	/**
	 * mouseMoveEnabled and mouseTrackEnabled gate appendMouseMove; clear leaves both as they are.
	 */
	public static boolean mouseMoveEnabled = false;
	public static boolean mouseTrackEnabled = false;

	/**
	 * Set by a press, cleared by any other button action, by clearMouseBuffer and by clear.
	 */
	public static boolean isMouseDown = false;
	
	public ArrayList<Integer> exitKeys = new ArrayList<Integer>(); 
	public boolean useExitKey = false;
	/**
	 * Set when the escape key combination reaches appendKey; nothing in this class sets it back.
	 */
	public static boolean experimentFinished = false;

	public static void setMouseDownEnabled(boolean enable) {
		mouseDownEnabled = enable;
	}

	IGraphics graphics;
	public Events(IGraphics graphics) {
		this.graphics = graphics;
	}
	
	// retrieve timestamp of sound events
	public static long soundEventReceived = 0;
	public static long videoEventReceived = 0;
	/**
	 * Both stamps are shared statics read through these getters; clear sets them back to 0.
	 */
	public long getSoundEventReceived() {
		return soundEventReceived;
	}
	
	public long getVideoEventReceived() {
		return videoEventReceived;
	}

	public ArrayList<KeyFoundRec> keyFound = new ArrayList<KeyFoundRec>();
	/**
	 * Holds key presses in arrival order until clearKeyboardBuffer or clear(true) empties it.
	 */
	public static ArrayList<KeyRec> keyboardBuffer = new ArrayList<KeyRec>();
	
	public static void appendKey(int key, int scanCode, int action, int mods) {
		// Only GLFW_PRESS is kept; releases and repeats are dropped.
		if(action == GLFW_PRESS) {
			// check for key combination for escape from experiments
			if(mods==GLFW_MOD_ALT+GLFW_MOD_CONTROL+GLFW_MOD_SHIFT || mods==GLFW_MOD_SUPER+GLFW_MOD_CONTROL+GLFW_MOD_SHIFT) {
				// The mods must equal exactly Control+Shift+Alt or Control+Shift+Super; the GLFW
				// modifier values are distinct bits, so their sum equals combining them. Such a
				// press sets the flag and is not buffered.
				experimentFinished = true;
			} else {
				keyboardBuffer.add(new KeyRec(key, scanCode, action, mods));
			}
		}
	}
	
	/**
	 * Returns the live shared list, so changes through it change the buffer.
	 */
	public ArrayList<KeyRec> getKeyboardBuffer() {
		return keyboardBuffer;
	}

	public void clearKeyboardBuffer() {
		keyboardBuffer.clear();
	}

	public void hideCursor() {
		graphics.hideCursor();
	}
	
	public void disableCursor() {
		graphics.disableCursor();
	}
	
	public void showCursor() {
		graphics.showCursor();
	}
	
	public Point getCursorPosition() {
		return graphics.getCursorPosition();
	}
	
	public static class MouseRec {
		public double xPos;
		public double yPos;
		public int button;
		public long timeStamp;
		public MouseRec(double xPos, double yPos, int button) {
			this.xPos = xPos;
			this.yPos = yPos;
			this.button = button;
			// Stamped when the record is built, which is when the callback delivers the event.
			this.timeStamp = Timing.getTimeStamp();
		}
		
		/**
		 * Leaves every field at zero; the reused mouseMove record is built this way, and its
		 * timeStamp stays 0 because appendMouseMove never sets it.
		 */
		public MouseRec() {
		}
	}
	
	/**
	 * Click records in arrival order, so index 0 is the oldest click still held.
	 */
	public static ArrayList<MouseRec> mouseBuffer = new ArrayList<MouseRec>();

	public ArrayList<MouseRec> getMouseBuffer() {
		return mouseBuffer;
	}
	
	static public void appendMouseButton(double xPos, double yPos, int button, int action,
			int mods) {
		// With clicks disabled, presses and releases are both ignored, so isMouseDown keeps its
		// last value.
		if(!mouseDownEnabled)
			return;
		
		if(action == GLFW_PRESS) {
			int buttonID;
			// Maps left, right and middle to 1, 2 and 3; any other button is still recorded, with
			// -1.
			switch(button) {
			case GLFW_MOUSE_BUTTON_LEFT: buttonID = 1;
				break;
			case GLFW_MOUSE_BUTTON_RIGHT: buttonID = 2;
				break;
			case GLFW_MOUSE_BUTTON_MIDDLE: buttonID = 3;
				break;
			default:
				buttonID = -1;
			}
			mouseBuffer.add(new MouseRec(xPos, yPos, buttonID));
			isMouseDown = true;
		}
		else {
			// Any action other than a press counts as a release.
			isMouseDown = false;
			
			// clear this on MouseUp event, not MouseDown event
			isMouseMove = false;
		}
	}
	
	/**
	 * One shared record overwritten by each qualifying move, so only the latest position is kept,
	 * unlike mouseTrack, which grows.
	 */
	static MouseRec mouseMove = new MouseRec();
	static ArrayList<MouseRec> mouseTrack = new ArrayList<MouseRec>();
	/**
	 * Set by appendMouseMove and cleared by a button release, clearMouseMove or clear.
	 */
	static boolean isMouseMove = false;

	public boolean getIsMouseMove() {
		return isMouseMove;
	}
	
	public MouseRec getMouseMove() {
		return mouseMove;
	}

	public static void appendMouseMove(double xPos, double yPos, boolean isClick) {
		if(!mouseMoveEnabled && !mouseTrackEnabled)
			return;

		// With moving enabled and isClick true, the point only updates mouseMove and is not
		// tracked even when tracking is on; otherwise, with tracking on, it is appended with
		// button -1.
		if(mouseMoveEnabled && isClick) {
			mouseMove.xPos = xPos;
			mouseMove.yPos = yPos;
			isMouseMove = true;
		} else if(mouseTrackEnabled) {
			mouseTrack.add(new MouseRec(xPos, yPos, -1));
		}
	}
	
	public void clearMouseMove() {
		isMouseMove = false;
	}

	public void clearMouseTrack() {
		mouseTrack.clear();
	}
		
	public String getMouseTrack(long onset) {
		String result="";
		for(MouseRec mr:mouseTrack) {
			// Each point becomes the time since onset, then x and y truncated to int, ending with
			// a bar; stamp 1500, onset 1000 and position (12.7, 30.2) add "500,12,30|". An empty
			// track gives an empty string.
			result += mr.timeStamp - onset + "," + (int)mr.xPos + "," + (int)mr.yPos + "|";
		}
		return result;
	}

	public String getMouseTrackRelative(long onset) {
		String result="";
		for(MouseRec mr:mouseTrack) {
			// Same layout, but x and y are divided by the window size, so x 400 in a window 800
			// wide gives 0.5.
			result += mr.timeStamp - onset + "," + mr.xPos/BaseControl.windowWidth + "," + mr.yPos/BaseControl.windowHeight + "|";
		}
		return result;
	}
	
	public ArrayList<MouseRec> checkMouse() {
		// Gives back the live buffer when it has entries, so changes to that list reach the
		// buffer, but a fresh empty list when it has none.
		if (mouseBuffer.size()==0) {
			return new ArrayList<MouseRec>();
		} else {
			return mouseBuffer;
		}
	}

	public MouseRec getLastMouseClick() {
		// Returns the first and oldest buffered click, or null when none is held.
		if(mouseBuffer.size()>0)
			return mouseBuffer.get(0);
		else
			return null;
	}

	// remove entries from mouse buffer
	public void clearMouseBuffer() {
		mouseBuffer.clear();
		isMouseDown = false;
	}
	
	/**
	 * Removes by position; index 0 is the oldest click.
	 */
	public void removeFromMouseBuffer(int index) {
		mouseBuffer.remove(index);
	}
	
	public boolean getIsMouseDown() {
		return isMouseDown;
	}
	
	/**
	 * Disables keys, clicks and the wheel, empties clicks and the track, zeroes the sound and
	 * video stamps and clears both mouse flags. The key buffer is emptied only when asked; the
	 * move and track flags, the escape flag and the HTML page area are kept.
	 */
	public void clear(boolean clearKeyboardBuffer) {
		keyboardEnabled = false;
		mouseDownEnabled = false;
		mouseWheelEnabled = false;

		if(clearKeyboardBuffer)
			keyboardBuffer.clear();

		mouseBuffer.clear();
		mouseTrack.clear();
		soundEventReceived = 0;
		videoEventReceived = 0;
		isMouseDown = false;
		isMouseMove = false;
	}
	
	public static class HtmlViewPageRec {
		 public RectangleD rect;
		 public String path;
		 public HtmlViewPageRec(RectangleD rect, String path) {
			 this.rect = rect;
			 this.path = path;
		 }
		 
		 public boolean hit(double x, double y) {
			// Edges count as hits: with x 10 and width 100, x 110 hits and 110.5 misses.
			if(x>=rect.x && x<=rect.x+rect.width && y>=rect.y && y<=rect.y+rect.height)
				return true;
			else
				return false;
			 
		 }
	}
	
	/**
	 * Static, so a page set through the static setter is seen by every instance until
	 * htmlViewPageClear.
	 */
	static HtmlViewPageRec htmlViewPageRec = null;
	
	public static void setHtmlViewPage(RectangleD rect, String path) {
		htmlViewPageRec = new HtmlViewPageRec(rect, path);
	}
	
	public boolean isHtmlViewPage() {
		if(htmlViewPageRec!=null)
			return true;
		else
			return false;
	}
	
	public boolean isHtmlViewPageHit() {
		// Tests only the oldest buffered click against the page area.
		if(htmlViewPageRec!=null && mouseBuffer.size()>0 && htmlViewPageRec.hit(mouseBuffer.get(0).xPos, mouseBuffer.get(0).yPos))
			return true;
		else
			return false;
	}
	
	public String getHtmlViewPagePath() {
		if(htmlViewPageRec==null)
			return null;
		else
			return htmlViewPageRec.path;
	}
	
	public void htmlViewPageClear() {
		htmlViewPageRec = null;
	}
	
	public static class KeyRec {
		public int key;
		public int scanCode;
		public int action;
		public int mods;
		public long timeStamp;
	
		public KeyRec(int key, int scanCode, int action, int mods) {
			this.key = key;
			this.scanCode = scanCode;
			this.action = action;
			this.mods = mods;
			this.timeStamp = Timing.getTimeStamp();
		}
	}

	public static class KeyFoundRec {
		public int key;
		public String keyStr;
		public long timeStamp;
	
		/**
		 * When convertGLFWKeyToStr has no text for the key, its exception passes through and no
		 * record is built.
		 */
		public KeyFoundRec(int key, long timeStamp) throws Exception {
			this.key = key;
			this.timeStamp = timeStamp;
			this.keyStr = convertGLFWKeyToStr(key);
		}
	}

	// require exit
	void setExitKey(String exitKey) {
		useExitKey = true;
		// exitKeys takes whatever convertKeys returns, which is null for a specification it cannot
		// read.
		exitKeys = convertKeys(exitKey);
	}
	
	/**
	 * Marker stored for {any}; checkKeys treats it as matching every key.
	 */
	static int anyKey = 1000;
	/**
	 * Reads the specification left to right: a brace name, in any case, maps to its GLFW key, and
	 * any other character maps to its upper-case char code, which equals the GLFW code for letters
	 * and digits. "a{Space}" gives 65 then GLFW_KEY_SPACE. An empty string gives an empty list; an
	 * unclosed brace, an unknown name or a null string makes it return null.
	 */
	public ArrayList<Integer> convertKeys(String keyStr) {
		try {
			String specKey;
			
			ArrayList<Integer> keyList = new ArrayList<Integer>();
			for(int i=0; i<keyStr.length(); i++) {
				if(keyStr.charAt(i)=='{') {
					int start = i;
					// Leaves i on the closing brace, so the outer loop's increment steps past it.
					for(;i<keyStr.length() && keyStr.charAt(i)!='}'; i++);
					if(keyStr.charAt(i)!='}') {
						throw new Exception("addKeyboard: uneven brackets.");
					}
					
					specKey = keyStr.substring(start+1, i).toLowerCase();
					switch(specKey) {
						case "any": keyList.add(anyKey); break;
						case "space": keyList.add(GLFW_KEY_SPACE); break;
						case "apostrophe": keyList.add(GLFW_KEY_APOSTROPHE); break;
						case "comma": keyList.add(GLFW_KEY_COMMA); break;
						case "minus": keyList.add(GLFW_KEY_MINUS); break;
						case "period": keyList.add(GLFW_KEY_PERIOD); break;
						case "slash": keyList.add(GLFW_KEY_SLASH); break;
						case "semicolon": keyList.add(GLFW_KEY_SEMICOLON); break;
						case "equal": keyList.add(GLFW_KEY_EQUAL); break;
						case "bracketopen": keyList.add(GLFW_KEY_LEFT_BRACKET); break;
						case "backslash": keyList.add(GLFW_KEY_BACKSLASH); break;
						case "bracketclose": keyList.add(GLFW_KEY_RIGHT_BRACKET); break;
						case "accentgrave": keyList.add(GLFW_KEY_GRAVE_ACCENT); break;							
						case "escape": keyList.add(GLFW_KEY_ESCAPE); break;
						case "enter": keyList.add(GLFW_KEY_ENTER); break;
						case "tab": keyList.add(GLFW_KEY_TAB); break;
						case "backspace": keyList.add(GLFW_KEY_BACKSPACE); break;
						case "insert": keyList.add(GLFW_KEY_INSERT); break;
						case "delete": keyList.add(GLFW_KEY_DELETE); break;
						case "right": keyList.add(GLFW_KEY_RIGHT); break;
						case "left": keyList.add(GLFW_KEY_LEFT); break;
						case "down": keyList.add(GLFW_KEY_DOWN); break;
						case "up": keyList.add(GLFW_KEY_UP); break;
						case "pageup": keyList.add(GLFW_KEY_PAGE_UP); break;
						case "pagedown": keyList.add(GLFW_KEY_PAGE_DOWN); break;
						case "home": keyList.add(GLFW_KEY_HOME); break;
						case "end": keyList.add(GLFW_KEY_END); break;
						case "capslock": keyList.add(GLFW_KEY_CAPS_LOCK); break;
						case "scrolllock": keyList.add(GLFW_KEY_SCROLL_LOCK); break;							
						case "numlock": keyList.add(GLFW_KEY_NUM_LOCK); break;							
						case "printscreen": keyList.add(GLFW_KEY_PRINT_SCREEN); break;							
						case "f1": keyList.add(GLFW_KEY_F1); break;							
						case "f2": keyList.add(GLFW_KEY_F2); break;							
						case "f3": keyList.add(GLFW_KEY_F3); break;							
						case "f4": keyList.add(GLFW_KEY_F4); break;							
						case "f5": keyList.add(GLFW_KEY_F5); break;							
						case "f6": keyList.add(GLFW_KEY_F6); break;							
						case "f7": keyList.add(GLFW_KEY_F7); break;							
						case "f8": keyList.add(GLFW_KEY_F8); break;							
						case "f9": keyList.add(GLFW_KEY_F9); break;							
						case "f10": keyList.add(GLFW_KEY_F10); break;							
						case "f11": keyList.add(GLFW_KEY_F11); break;							
						case "f12": keyList.add(GLFW_KEY_F12); break;							
						case "kp_period": keyList.add(GLFW_KEY_KP_DECIMAL); break;							
						case "kp_divide": keyList.add(GLFW_KEY_KP_DIVIDE); break;							
						case "kp_multiply": keyList.add(GLFW_KEY_KP_MULTIPLY); break;							
						case "kp_substract": keyList.add(GLFW_KEY_KP_SUBTRACT); break;							
						case "kp_add": keyList.add(GLFW_KEY_KP_ADD); break;							
						case "kp_enter": keyList.add(GLFW_KEY_KP_ENTER); break;							
						case "kp_equal": keyList.add(GLFW_KEY_KP_EQUAL); break;							
						case "leftshift": keyList.add(GLFW_KEY_LEFT_SHIFT); break;							
						case "leftcontrol": keyList.add(GLFW_KEY_LEFT_CONTROL); break;							
						case "leftalt": keyList.add(GLFW_KEY_LEFT_ALT); break;							
						case "leftsuper": keyList.add(GLFW_KEY_LEFT_SUPER); break;							
						case "rightshift": keyList.add(GLFW_KEY_RIGHT_SHIFT); break;							
						case "rightcontrol": keyList.add(GLFW_KEY_RIGHT_CONTROL); break;							
						case "rightalt": keyList.add(GLFW_KEY_RIGHT_ALT); break;							
						case "rightsuper": keyList.add(GLFW_KEY_RIGHT_SUPER); break;							
							
						default: throw new Exception("Events\nkey not found: " + specKey);
					}
				} else {
					keyList.add((int) Character.toUpperCase(keyStr.charAt(i)));
				}
			}

			return keyList;
		} catch(Exception ex) {
			return null;
		}
	}
	
    /**
     * Pairs every buffered press with every requested key it matches, in buffer order, and keeps
     * the press's own timestamp. A press matched by two entries, such as its own key and {any}, is
     * reported twice. An exception is thrown when a matched key has no text in
     * convertGLFWKeyToStr, which can happen through {any}.
     */
    static public ArrayList<KeyFoundRec> checkKeys(ArrayList<Integer> keys) throws Exception {
    	ArrayList<KeyFoundRec> keysFound = new ArrayList<KeyFoundRec>();

    	if(keyboardBuffer.size()==0)
    		return keysFound;
		
    	for(KeyRec keyR:keyboardBuffer) {
    		for(Integer keyInt:keys) {
    			if(keyR.key == keyInt || keyInt==anyKey) { // anyKey matches every key
    				keysFound.add(new KeyFoundRec(keyR.key, keyR.timeStamp));
    				Debug.writeLineInternal("key\t" + Timing.getTimeStampAsString());
    			}
    		}
    	}
    	
		return keysFound;
    }	
	
    static public String convertGLFWKeyToStr(int key) throws Exception {
    	
    	// Digits and letters come back as one lower-case character, so 65 gives "a".
    	if(key >='0' && key<='9' || key>='A' && key<='Z' || key>='a' && key<='z') {
    		return Character.toString((char)key).toLowerCase();
    	}

    	switch(key) {
    		// Punctuation returns the character itself, and other keys return the brace names that
    		// convertKeys accepts, in upper case.
    		case GLFW_KEY_SPACE: return "{SPACE}";
    		case GLFW_KEY_APOSTROPHE: return "'";
    		case 42: return "?";
    		case GLFW_KEY_COMMA: return ",";
    		case GLFW_KEY_MINUS: return "-";
    		case GLFW_KEY_PERIOD: return ".";
    		case GLFW_KEY_SLASH: return "/";
    		case GLFW_KEY_SEMICOLON: return ";";
    		case GLFW_KEY_EQUAL: return "=";
    		case GLFW_KEY_LEFT_BRACKET: return "[";
    		case GLFW_KEY_BACKSLASH: return "\\";
    		case GLFW_KEY_RIGHT_BRACKET: return "]";
    		case GLFW_KEY_GRAVE_ACCENT: return "`";
    		case GLFW_KEY_ESCAPE: return "{ESCAPE}";
    		case GLFW_KEY_ENTER: return "{ENTER}";
    		case GLFW_KEY_TAB: return "{TAB}";
    		case GLFW_KEY_BACKSPACE: return "{BACKSPACE}";
    		case GLFW_KEY_INSERT: return "{INSERT}";
    		case GLFW_KEY_DELETE: return "{DELETE}";
    		case GLFW_KEY_RIGHT: return "{RIGHT}";
    		case GLFW_KEY_LEFT: return "{LEFT}";
    		case GLFW_KEY_DOWN: return "{DOWN}";
    		case GLFW_KEY_UP: return "{UP}";
    		case GLFW_KEY_PAGE_UP: return "{PAGEUP}";
    		case GLFW_KEY_PAGE_DOWN: return "{PAGEDOWN}";
    		case GLFW_KEY_HOME: return "{HOME}";
    		case GLFW_KEY_END: return "{END}";
    		case GLFW_KEY_CAPS_LOCK: return "{CAPSLOCK}";
    		case GLFW_KEY_SCROLL_LOCK: return "{SCROLLLOCK}";
    		case GLFW_KEY_NUM_LOCK: return "{NUMLOCK}";
    		case GLFW_KEY_PRINT_SCREEN: return "{PRINTSCREEN}";
    		case GLFW_KEY_F1: return "{F1}";
    		case GLFW_KEY_F2: return "{F2}";
    		case GLFW_KEY_F3: return "{F3}";
    		case GLFW_KEY_F4: return "{F4}";
    		case GLFW_KEY_F5: return "{F5}";
    		case GLFW_KEY_F6: return "{F6}";
    		case GLFW_KEY_F7: return "{F7}";
    		case GLFW_KEY_F8: return "{F8}";
    		case GLFW_KEY_F9: return "{F9}";
    		case GLFW_KEY_F10: return "{F10}";
    		case GLFW_KEY_F11: return "{F11}";
    		case GLFW_KEY_F12: return "{F12}";
    		case GLFW_KEY_KP_DECIMAL: return "{KP_PERIOD}";
    		case GLFW_KEY_KP_DIVIDE: return "{KP_DIVIDE}";
    		case GLFW_KEY_KP_MULTIPLY: return "{KP_MULTIPLY}";
    		case GLFW_KEY_KP_SUBTRACT: return "{KP_SUBSTRACT}";
    		case GLFW_KEY_KP_ADD: return "{KP_ADD}";
    		case GLFW_KEY_KP_ENTER: return "{KP_ENTER}";
    		case GLFW_KEY_KP_EQUAL: return "{KP_EQUAL}";
    		case GLFW_KEY_LEFT_SHIFT: return "{LEFTSHIFT}";
    		case GLFW_KEY_LEFT_CONTROL: return "{LEFTCONTROL}";
    		case GLFW_KEY_LEFT_ALT: return "{LEFTALT}";
    		case GLFW_KEY_LEFT_SUPER: return "{LEFTSUPER}";
    		case GLFW_KEY_RIGHT_SHIFT: return "{RIGHTSHIFT}";
    		case GLFW_KEY_RIGHT_CONTROL: return "{RIGHTCONTROL}";
    		case GLFW_KEY_RIGHT_ALT: return "{RIGHTALT}";
    		case GLFW_KEY_RIGHT_SUPER: return "{RIGHTSUPER}";
    	}
		// A code with no entry above raises an exception rather than returning text.
		throw new Exception("Events\nkey not found: " + key);
    }
	
}
