/*
 * Runs one experiment page: it holds the page's controls, keyboard and mouse settings, timing
 * stamps and response results, all reset by init(). init() calls the user load() to fill controls
 * and settings, pushes those settings into the shared Events, prepares each control, and registers
 * a VSync listener that stamps onset and starts sound and record controls due at onset. After
 * onset, frame() runs frameFunc, starts delayed controls and enables a delayed mouse-down.
 * checkResponse() polls keyboard, mouse, duration, sound and video in that order and calls
 * finishUp(), which fills the result fields and hands over to finishFunc(). saveResults() stamps
 * end and passes the page to the experiment results.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Debug;
import cyvavo.engine.Events;
import cyvavo.engine.ExperimentBuild;
import cyvavo.engine.Timing;
import cyvavo.engine.graphics.vsynclistener.VSyncListener;
import cyvavo.engine.web.Browser;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Page class.
 *
 * Holds all information that is specific to a page and all the controls that
 * are related to it.
 *
 */
public class Page extends BaseControl {
	// varaible init
	ExperimentBuild experiment;

	/**
	 * Moves INIT to VSYNC in init, to FRAME in the VSync listener, and to WAITFOREND in finishUp.
	 * It becomes ENDED through finishFunc, jumpTo, setEndStatus, or init itself when duration is
	 * 0.
	 */
	public Status status = Status.INIT;
	/**
	 * Filled by load() through addControl; init clears it before calling load, so controls added
	 * earlier are dropped.
	 */
	public ArrayList<BaseControl> controls = new ArrayList<BaseControl>(); // control
																			// container
	public Hashtable<String, String> userData = new Hashtable<String, String>(); // userData
																					// container

	UserList parent; // page parent
	/**
	 * Only stored and returned here; it is separate from the list parent.
	 */
	protected Page pageParent; // page parent
	/**
	 * When false, frame() returns right after frameFunc without scanning controls; init sets it
	 * for delayed controls and a delayed mouse-down start.
	 */
	boolean checkFrame = true; // do we check for stuff at end of frame

	public Color backColor; // background color

	// page-based keyboard information
	ArrayList<Integer> keyList = new ArrayList<Integer>();
	/**
	 * Raw string given to setKeyboard and returned by getKeyboard; keyList holds the converted
	 * keys.
	 */
	String origKeyStr;
	/**
	 * Gathers key records when keys cannot end the page and no text input exists; finishUp turns
	 * them into "key:timestamp" strings on a USER end.
	 */
	ArrayList<Events.KeyFoundRec> allKeys = new ArrayList<Events.KeyFoundRec>();
	ArrayList<Events.MouseRec> allClicks = new ArrayList<Events.MouseRec>();

	boolean keyboardEnabled = false;
	/**
	 * Not reset by init, so the setting carries over to the next init of this page; the same holds
	 * for mouseCanEndPage, multiMouseClick and allowClearKeyboard.
	 */
	boolean keyboardCanEndPage = true;

	// page-based mouse stuff
	boolean mouseDownEnabled = false;
	boolean mouseWheelEnabled = false;
	boolean mouseTrackEnabled = false;
	/**
	 * Delay after onset, in Timing timestamp units, before the shared mouse-down flag is switched
	 * on; 0 switches it on in init.
	 */
	int mouseDownStart = 0;
	/**
	 * When false, only the first mouse record is hit-tested against each control in valid-click
	 * mode.
	 */
	boolean multiMouseClick = false;
	boolean mouseCanEndPage = true;
	/**
	 * When true, a click only counts if it hits a control whose validClick flag is set.
	 */
	boolean validClicksOnly = false;

	// if mouse is enabled, can we click anywhere?
	// or do we have to click a valid drawControl

	// continuation stuff
	boolean allowClearKeyboard = true;

	// page-based timing for onset/offset
	long duration;

	/**
	 * Set to onset + duration by the VSync listener; -1 until then, or when no duration is set.
	 */
	long durationEndTime;

	// is page transparent
	boolean transparent = false;

	// stats and flow stuff
	public long start; // when page started
	/**
	 * Taken in the VSync listener, so it marks the first display rather than the end of loading.
	 */
	public long onset; // when everything loaded
	/**
	 * Time of the deciding response or event; for a duration end it is the planned end time, not
	 * the moment the check ran.
	 */
	public long offset; // when end has been determined
	public long end; // when page is completely gone
	public ArrayList<String> keyPressed = new ArrayList<String>(); // keys
																	// pressed
	public ArrayList<String> mouseClicked = new ArrayList<String>();
	/**
	 * NONE after init; checkResponse, finishUp or init replace it.
	 */
	public EndType endType; // what caused the page to end
	/**
	 * offset - onset for key and mouse ends; -1 otherwise.
	 */
	public long rt; // response time
	public String selected; // selected item

	Events events;

	// does page need to be displayed
	boolean isInit = false;
	/**
	 * Page-level redraw request set by init, by controls starting in frame(), and by text inputs.
	 */
	boolean invalidate = false;
	/**
	 * Control hit by the last valid click; checkResponse resets it whenever mouse-down is enabled,
	 * and the getSelected* methods cast it.
	 */
	BaseControl hitPtr = null;

	/**
	 * Counts only frames after onset, because frame() returns before incrementing while onset is
	 * unset.
	 */
	int frameCount;

	/**
	 * Text inputs collected in init from TEXTINPUT controls or added by addTextInputControl; when
	 * present, they take key batches in collecting mode.
	 */
	List<TextInputControl> inputElements = new ArrayList<TextInputControl>();

	// internal test stuff
	int testLoadOnly = -1;
	/**
	 * -1 is normal running. Any value above -1 replaces duration, stops checkFrame and onset sound
	 * starts, and makes frameFunc errors silent. 1 also routes every control through the delayed
	 * path and adds placeholder results.
	 */
	ArrayList<Events.KeyFoundRec> keyPressedRec;

	// Properties
	public ExperimentBuild getExperiment() {
		return experiment;
	}

	public ArrayList<Integer> getKeyList() {
		return keyList;
	}

	public long getStart() {
		return start;
	}

	public long getOnset() {
		return onset;
	}

	public long getOffset() {
		return offset;
	}

	public long getEnd() {
		return end;
	}

	public EndType getEndType() {
		return endType;
	}

	public void setEndType(EndType endType) {
		this.endType = endType;
	}

	public long getRT() {
		return rt;
	}

	public void setRT(long value) {
		this.rt = value;
	}

	public void setTestLoadOnly(int value) {
		this.testLoadOnly = value;
	}

	// event-based
	public Page(String name, ExperimentBuild experimentBuild, UserList parent) {
		// Full name is the parent's full name, a dot, then this name; list "L" and page "P" give
		// "L.P". With no parent it is just the name.
		super(ControlType.PAGE, name);
		this.experiment = experimentBuild;
		this.parent = parent;
		events = experimentBuild.events;
		if (parent != null) {
			setFullName(parent.getFullName() + "." + name);
		} else {
			setFullName(name);
		}
	}

	/**
	 * Same as the other constructor, but the caller picks the control type.
	 */
	public Page(String name, ExperimentBuild experimentBuild, UserList parent, ControlType controlType) {
		super(controlType, name);
		this.experiment = experimentBuild;
		this.parent = parent;
		events = experimentBuild.events;
		if (parent != null) {
			setFullName(parent.getFullName() + "." + name);
		} else {
			setFullName(name);
		}
	}

	// exposure
	public UserList getParent() {
		return parent;
	}

	@Override
	public UserList getListParent() throws Exception {
		if (parent == null) {
			throw new Exception(getName() + ":\n" + "Parent doesn't exist.");
		}
		return parent.getParent();
	}

	public Status getStatus() {
		return status;
	}

	// functions to overwritten by userscript
	public void load() throws Exception {
		// overwritten by user
	}

	/**
	 * Called by frame() on each call after onset, before delayed controls are checked.
	 */
	public void frameFunc() throws Exception {
	}

	public void afterInitFunc() throws Exception {
		// overwritten by user
	}

	public void getGraphicUpdatedControl(BaseControl control) throws Exception {
		control.getGraphicUpdatedControl();
	}

	// index has been loaded, get Control from file
	public void init() throws Exception {
		try {
			// Stamped first, so start includes load time and control set-up.
			start = Timing.getTimeStamp();
			Debug.writeLineInternal("start_page\t" + Timing.getTimeStampAsString());

			// init data and flow
			frameCount = 0;
			// Resets every per-run field so the page can be run again, for example once per trial;
			// load() below sets them anew.
			controls.clear();
			keyList.clear();
			userData.clear();
			allKeys.clear();
			allClicks.clear();
			status = Status.INIT;

			keyboardEnabled = false;
			mouseDownEnabled = false;
			mouseWheelEnabled = false;
			mouseTrackEnabled = false;
			mouseDownStart = 0;
			validClicksOnly = false;

			// -1 means no time limit; load() may set a value through setDuration.
			duration = -1;
			durationEndTime = -1;

			transparent = false;
			onset = -1;
			offset = -1;
			end = -1;
			keyPressed.clear();
			mouseClicked.clear();
			endType = EndType.NONE;
			rt = -1;
			selected = null;

			inputElements.clear();

			// clear html pages as selected views
			events.htmlViewPageClear();

			Debug.writeLineInternal("before_load\t" + Timing.getTimeStampAsString());
			// User code adds controls and sets keyboard, mouse and duration here; everything below
			// reads what it set.
			load(); // call user script
			Debug.writeLineInternal("after_load\t" + Timing.getTimeStampAsString());

			// device defaults
			events.clear(allowClearKeyboard);
			// Settings go into the shared Events only after load, so the values load chose take
			// effect.
			events.keyboardEnabled = keyboardEnabled;
			checkFrame = false;

			// With no delay, mouse-down is switched on at once. With a delay, checkFrame stays on
			// so frame() can switch it on after onset + mouseDownStart.
			if (mouseDownEnabled) {
				if (mouseDownStart == 0) {
					Events.mouseDownEnabled = mouseDownEnabled;
				} else {
					// if page is keyboard only, time still needs to wait
					checkFrame = true;
				}
			}
			events.mouseWheelEnabled = mouseWheelEnabled;
			Events.mouseTrackEnabled = mouseTrackEnabled;

			// control stuff
			isInit = true;

			// init all controls
			boolean needsValidation = false;
			// Sound and record controls that auto-start at time 0; they are started from the VSync
			// listener so playback lines up with onset, and are skipped in test mode.
			List<BaseControl> vsyncAr = new ArrayList<BaseControl>();
			for (BaseControl control : controls) {
				// Every control is marked for drawing at first display, except sound and record
				// controls, which are unmarked just below.
				control.invalidate = true;

				switch (control.controlType) {
				case TEXTINPUT:
					inputElements.add((TextInputControl) control);
					break;

				case SOUND:
				case RECORD:
					control.invalidate = false;
					if (control.autoStart && control.startTime == 0 && testLoadOnly < 0) {
						vsyncAr.add(control);
					}
					break;
				}

				control.setParentName(this.getFullName());

				// check userlist for corresponding settings
				Debug.writeLineInternal("before_check\t" + Timing.getTimeStampAsString());
				// The returned control is used for the rest of this pass; the entry stored in
				// controls is not replaced.
				control = control.checkListItem(control, this.parent);
				Debug.writeLineInternal("after_check\t" + Timing.getTimeStampAsString());

				// all VSync necessary stuff
				control.init(false);
				// Controls starting at time 0 keep this flag and appear at the VSync; delayed
				// controls are reset below.
				control.started = true; // doesn't really mean it has started;
										// vSync should be first

				// init resources for IF whatever
				if (control.startTime == 0 && testLoadOnly != 1) {
					// VSync stuff
					continue;
				}

				// we'll need to wait for page frame to activate this element
				if (testLoadOnly < 0) {
					// Lets frame() scan controls; in test mode it stays off, so delayed controls
					// are not started by frame().
					checkFrame = true;
				}
				// Delayed controls stay unstarted and undrawn until frame() sees time >=
				// getTimeToStart().
				control.started = false;
				control.invalidate = false; // update handled by
											// page.frame
			}

			// check duration
			if (testLoadOnly > -1) {
				// In test mode the test value becomes the duration; 0 ends the page right below.
				duration = testLoadOnly;
			}

			// A zero duration ends the page during init: no VSync wait, no onset, endType
			// DURATION, status ENDED.
			if (duration == 0) {
				onset = -1;
				offset = -1;
				endType = EndType.DURATION;
				status = Status.ENDED;
				return;
			} else {
				// update graphics (V-Sync)
				needsValidation = true;
			}

			// get timestamp of page V-Sync
			// all elements not added to vsync (with start time > 0 or sound)
			// we check in the check_fame function
			experiment.graphics.getVSyncListenerInitiator().add(this, new VSyncListener() {

				@Override
				public void execute() throws Exception {
					// With onset 1000 and duration 500, durationEndTime becomes 1500, and
					// checkResponse ends the page once a timestamp reaches 1500, with offset 1500.
					onset = Timing.getTimeStamp();
					setPageTimeStarted(onset);

					if (duration > 0) {
						durationEndTime = onset + duration;
					}
					for (BaseControl bc : vsyncAr) {
						switch (bc.controlType) {
						case SOUND:
							((SoundControl) bc).play();
							break;
						case RECORD:
							((RecordControl) bc).start();
							break;
						}
					}
					// Only VSYNC advances to FRAME; any other status set meanwhile is left as it
					// is.
					if (status == Status.VSYNC) {
						status = Status.FRAME; // let everybody know we have vsync
					}
				}
			});

			if (needsValidation) {
				invalidate = true;
			}
			// Normally still INIT here; VSYNC then holds until the listener fires.
			if (status == Status.INIT) { // haven't waited for V-Sync yet
				// Always wait for V-Sync
				status = Status.VSYNC;
			}

			Debug.writeLineInternal("last_page\t" + Timing.getTimeStampAsString());
		} catch (Exception ex) {
			// Rethrows with the page name and the list file name prepended, using toString when
			// the message is null.
			String listStr = "";
			if (getParent() != null && getParent().getFileName() != null) {
				listStr = getParent().getFileName() + "\n";
			}

			throw new Exception(name + ": Init\n" + listStr + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
		}
	}

	@Override
	public boolean getInvalidate() {
		return invalidate;
	}

	@Override
	public void setInvalidate(boolean value) {
		invalidate = value;
	}

	@Override
	public void setPageParent(Page page) {
		this.pageParent = page;
	}

	@Override
	public Page getPageParent() {
		return this.pageParent;
	}

	// Functions you can call
	public Page getPage(String name) {
		return (Page) parent.getPageByName(name);
	}

	public UserList getList(String name) {
		return (UserList) parent.getPageByName(name);
	}

	protected BaseControl addControl(BaseControl control, boolean reInit) {
		control.reInit = reInit;
		return addControl(control);
	}

	// main
	protected BaseControl addControl(BaseControl control) {
		// Duplicates are allowed; the return is the control just appended.
		controls.add(control);
		return controls.get(controls.size() - 1);
	}

	public BaseControl getControl(int index) throws Exception {
		try {
			return controls.get(index);
		} catch (Exception ex) {
			// Any failed lookup, such as an index out of range, becomes an exception naming the
			// page and index.
			throw new Exception("Page: " + name + "\n" + "Control doesn`t exists with index: " + index);
		}
	}

	public BaseControl getControl(String name) {
		// Linear search in list order; the first name match wins, and null means no match.
		for (BaseControl bc : controls) {
			if (bc.getName().equals(name)) {
				return bc;
			}
		}
		return null;
	}

	public BaseControl getControlByName(String name) {
		return getControl(name);
	}

	public void removeControl(String name) throws Exception {
		BaseControl bc = getControl(name);

		// Removes the first control with that name.
		controls.remove(bc);
	}

	public void clearControls() {
		// Each control's cleanup runs before the list is emptied.
		this.cleanup();
		controls.clear();
	}

	// control properties
	protected void setKeyboard(String keyStr) throws Exception {
		// Call from load(), because init clears keyList and keyboardEnabled before load and reads
		// keyboardEnabled after it.
		keyList = events.convertKeys(keyStr);

		// A non-empty string that fails to convert throws; the keyboard is enabled only when at
		// least one key converted.
		if (keyStr.length() > 0 && keyList == null) {
			throw new Exception("Problems when converting keys: " + keyStr);
		}
		origKeyStr = keyStr;
		if (keyList.size() > 0) {
			keyboardEnabled = true;
		} else {
			keyboardEnabled = false;
		}
	}

	public String getKeyboard() {
		return origKeyStr;
	}

	public String getLastKeyPressed() {
		// Empty string when no key was recorded; the same holds for getFirstKeyPressed.
		if (keyPressed.size() == 0) {
			return "";
		}
		return keyPressed.get(keyPressed.size() - 1);
	}

	public String getFirstKeyPressed() {
		if (keyPressed.size() == 0) {
			return "";
		}
		return keyPressed.get(0);
	}

	public Events.KeyFoundRec getFirstKeyRecPressed() {
		// Null before any key check has run or when the last batch was empty.
		if (keyPressedRec == null || keyPressedRec.size() == 0) {
			return null;
		}
		return keyPressedRec.get(0);
	}

	public ArrayList<String> getKeyPressed() {
		return keyPressed;
	}

	public void addKeyPressed(String item) {
		keyPressed.add(item);
	}

	public void clearKeyboard() {
		// Clears both the shared buffer and this page's recorded keys.
		events.clearKeyboardBuffer();
		keyPressed.clear();
	}

	// disable clearing keyboard for one page
	public void setAllowClearKeyboard(boolean value) {
		// Read by init when it clears Events at the next run of this page.
		allowClearKeyboard = value;
	}

	public boolean getKeyboardEnabled() {
		return keyboardEnabled;
	}

	public void setKeyBoardEnabled(boolean value) {
		keyboardEnabled = value;
	}

	protected void setBackColor(Color color) {
		this.backColor = color;
	}

	public Color getBackColor() {
		return this.backColor;
	}

	public boolean getIsInit() {
		return isInit;
	}

	@Override
	public void setIsInit(boolean value) {
		isInit = value;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean getTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public void setKeyboardCanEndPage(boolean canEndPage) {
		keyboardCanEndPage = canEndPage;
	}

	public boolean getKeyboardCanEndPage() {
		return keyboardCanEndPage;
	}

	public boolean getMouseDownEnabled() {
		return mouseDownEnabled;
	}

	public void setMouseDownEnabled(boolean value) {
		mouseDownEnabled = value;
	}

	public boolean getMouseTrackEnabled() {
		return mouseTrackEnabled;
	}

	public void setMouseTrackEnabled(boolean value) {
		mouseTrackEnabled = value;
	}

	public int getMouseDownStart() {
		return mouseDownStart;
	}

	public void setMouseDownStart(int value) {
		mouseDownStart = value;
	}

	public boolean getMouseCanEndPage() {
		return mouseCanEndPage;
	}

	public void setMouseCanEndPage(boolean canEndPage) {
		mouseCanEndPage = canEndPage;
	}

	public void clearMouse() {
		events.clearMouseBuffer();
	}

	// check if onlyValidClick
	public boolean getValidClicksOnly() {
		return validClicksOnly;
	}

	public void setValidClicksOnly(boolean value) {
		validClicksOnly = value;
	}

	public TextControl getTextControl(String name) {
		return (TextControl) getControlByName(name);
	}

	public PictureControl getPictureControl(String name) {
		return (PictureControl) getControlByName(name);
	}

	public TextInputControl getTextInputControl(String name) {
		return (TextInputControl) getControlByName(name);
	}

	public GraphicsControl getGraphicsControl(String name) {
		return (GraphicsControl) getControlByName(name);
	}

	public SelectionControl getSelectionControl(String name) {
		return (SelectionControl) getControlByName(name);
	}

	public ButtonControl getButtonControl(String name) {
		return (ButtonControl) getControlByName(name);
	}

	public RatingControl getRatingControl(String name) {
		return (RatingControl) getControlByName(name);
	}

	public SliderControl getSliderControl(String name) {
		return (SliderControl) getControlByName(name);
	}

	// selected item is also the last changed item

	public TextControl getSelectedTextControl() {
		// Null when the last mouse check had no valid hit; each cast fails if the hit control is
		// of another type.
		return (TextControl) hitPtr;
	}

	public PictureControl getSelectedPictureControl() {
		return (PictureControl) hitPtr;
	}

	public TextInputControl getSelectedTextInputControl() {
		return (TextInputControl) hitPtr;
	}

	public GraphicsControl getSelectedGraphicsControl() {
		return (GraphicsControl) hitPtr;
	}

	public SelectionControl getSelectedSelectionControl() {
		return (SelectionControl) hitPtr;
	}

	public ButtonControl getSelectedButtonControl() {
		return (ButtonControl) hitPtr;
	}

	public RatingControl getSelectedRatingControl() {
		return (RatingControl) hitPtr;
	}

	public SliderControl getSelectedSliderControl() {
		return (SliderControl) hitPtr;
	}

	public BaseControl getSelectedControl() {
		return hitPtr;
	}

	public void setSelectedControl(BaseControl control) {
		hitPtr = control;
	}

	public int getControlCount() {
		return controls.size();
	}

	public Events getEvents() {
		return this.events;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setEndStatus() {
		status = Status.ENDED;
	}

	public int getFrameCount() {
		return frameCount;
	}

	// called for every frame
	public void frame() throws Exception {
		try {
			// VSync vital, avoid waste of time / check
			if (onset <= 0) {
				return;
			}

			frameCount++;

			try {
				frameFunc(); // user frame function
			} catch (Exception ex) {
				// Outside normal mode, frameFunc errors are dropped and the frame carries on.
				if (testLoadOnly == -1) {
					throw ex;
				}
			}

			if (!checkFrame) {
				return;
			}

			final long time = Timing.getTimeStamp();
			// Cleared and set again while any auto-start control is still pending, so scanning
			// stops once all of them have started.
			checkFrame = false;

			// start all delayed controls
			for (BaseControl control : controls) {
				// Controls with autoStart off are never started here.
				if (!control.started && control.autoStart) {
					checkFrame = true;
					if (time >= control.getTimeToStart()) {
						switch (control.controlType) {
						case SOUND:
							((SoundControl) control).play();
							control.started = true; // doesn't really mean it has
													// started
							break;
						case RECORD:
							((RecordControl) control).start();
							control.started = true; // doesn't really mean it has
													// started
							break;
						// Visual controls just become visible: both the control and the page are
						// marked for redraw.
						case SPECTROGRAM:
						default:
							control.invalidate = true;
							control.started = true;
							invalidate = true;
							break;
						}
					}
				}
			}

			// mouse down can start late; delay it after other elements
			if (mouseDownStart > 0 && !Events.mouseDownEnabled) {
				// With onset 1000 and mouseDownStart 300, the first frame with time above 1300
				// switches mouse-down on and returns; until then checkFrame stays on.
				if (onset != -1 && time > onset + mouseDownStart) {
					Events.mouseDownEnabled = true;
					return;
				} else {
					checkFrame = true;
				}
			}
		} catch (Exception ex) {
			// Wraps the message with the page name.
			throw new Exception("Page: " + name + "\n" + "Frame:\n" + ex.getMessage());
		}
	}

	ArrayList<String> convertAllKeys() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < allKeys.size(); i++) {
			// A key "a" at 1234 becomes "a:1234".
			result.add(allKeys.get(i).keyStr + ":" + allKeys.get(i).timeStamp);
		}
		return result;
	}

	public void finishFunc() throws Exception {
		// An override that leaves status unchanged keeps the page in WAITFOREND, so finishUp
		// returns false.
		status = Status.ENDED;
	}

	// called when time is up or end event
	public boolean finishUp() throws Exception {
		try {
			// onset/offset calcs
			if (endType == EndType.NONE) {
				// also used for timer in userscript
				keyPressed = convertAllKeys();
				endType = EndType.USER;
				if (allKeys.size() > 0) {
					offset = allKeys.get(allKeys.size() - 1).timeStamp;
				} else {
					offset = Timing.getTimeStamp();
				}
				rt = -1;
			}

			// Set before finishFunc, so finishFunc decides whether the page ends now.
			status = Status.WAITFOREND;

			try {
				finishFunc(); // user end script
			} catch (Exception ex) {
				// In test mode a failing finishFunc ends the page instead of throwing.
				if (testLoadOnly != -1) {
					status = Status.ENDED;
				} else {
					throw ex;
				}
			}

			// always check status private member
			if (status == Status.ENDED) {
				return true;
			}

			// still waiting on an event
			return false;
		} catch (Exception ex) {
			throw new Exception("Finish: " + ex.getMessage());
		}
	}

	public void addTextInputControl(TextInputControl control) {
		inputElements.add(control);
	}

	// called from main experiment frame
	public void checkResponse() throws Exception {
		// Checks run in the order keyboard, mouse, duration, sound, video; each one that ends the
		// page returns, except a text input's QUIT.
		TextInputControl.ReturnStatus returnStatus;
		int clickedIndex = 0;

		// keyboard
		if (keyboardEnabled) {
			// location is based on keypressed
			keyPressedRec = Events.checkKeys(keyList);
			// The first key in the batch decides: with onset 1000 and a key at 1450, offset is
			// 1450 and rt is 450.
			if (keyboardCanEndPage) {
				if (keyPressedRec.size() != 0) {
					endType = EndType.KEYPRESSED;
					keyPressed.clear();
					for (Events.KeyFoundRec rec : keyPressedRec) {
						keyPressed.add(rec.keyStr);
					}
					offset = keyPressedRec.get(0).timeStamp;
					rt = offset - onset;
					finishUp();
					return;
				}
			} else {
				// Collecting mode without text inputs: keyPressed holds only the latest batch,
				// while allKeys keeps every batch.
				if (keyPressedRec.size() != 0 && inputElements.size() == 0) {
					keyPressed.clear();
					for (Events.KeyFoundRec rec : keyPressedRec) {
						keyPressed.add(rec.keyStr);
					}

					allKeys.addAll(keyPressedRec);
				} else {
					if (inputElements.size() > 0) {
						// Each text input gets the batch; QUIT records the last key and finishes
						// the page, and INVALIDATE only requests a redraw.
						for (TextInputControl ti : inputElements) {
							returnStatus = ti.checkAppendKey(keyPressedRec);
							if (returnStatus == TextInputControl.ReturnStatus.QUIT) {
								allKeys.add(keyPressedRec.get(keyPressedRec.size() - 1));
								finishUp();
							} else if (returnStatus == TextInputControl.ReturnStatus.INVALIDATE) {
								// just invalidate; the redraw happens on the next loop cycle
								invalidate = true;
							}
						}
					}

					// this only part of keys
					events.clearKeyboardBuffer();
				}
			}
		}

		// mousedown
		if (mouseDownEnabled) {
			// Reset each call, so the getSelected* methods reflect only the latest click check.
			hitPtr = null; // reset to null

			ArrayList<Events.MouseRec> mouseResult = events.checkMouse();

			// check for valid click
			if (mouseResult.size() != 0) {

				// A hit on the HTML view opens its path in a Browser and returns without ending
				// the page.
				if (events.isHtmlViewPage() && events.isHtmlViewPageHit()) {
					new Browser(events.getHtmlViewPagePath());
					events.htmlViewPageClear();
					events.clearMouseBuffer();
					return;
				}

				// Controls are tested in list order and the first hit wins. A disabled button
				// stops testing of that control, and without multiMouseClick only record 0 is
				// tried.
				if (validClicksOnly) {
					for (BaseControl control : controls) {
						if (control.validClick) {
							for (int i = 0; i < mouseResult.size() && (multiMouseClick || i <= 0); i++) {
								// disabled buttons can't be hit
								if (control.controlType == ControlType.BUTTON) {
									ButtonControl buttonControl = (ButtonControl) control;
									if (!buttonControl.enabled) {
										break;
									}
								}
								if (control.hitTest(mouseResult.get(i))) {
									hitPtr = control;
									clickedIndex = i;
									break;
								}
							}
						}
						if (hitPtr != null) {
							break;
						}
					}
					// A click that misses every valid control is discarded and cannot end the
					// page.
					if (hitPtr == null) {
						// didn't click on a thing
						events.clearMouseBuffer();
					}
				}

				// we clicked on something
				if (((!validClicksOnly)
						|| (validClicksOnly && hitPtr != null))
						&& (mouseCanEndPage || (hitPtr != null && hitPtr.getControlType() == ControlType.BUTTON && hitPtr
						.getEnabled()))) {
					// Reached for any click outside valid-click mode or a valid hit, when mouse
					// ends are allowed or the hit was an enabled button; clickedIndex is 0 unless
					// a later record hit.
					endType = EndType.MOUSECLICKED;
					mouseClicked.add(String.valueOf(mouseResult.get(clickedIndex).button));
					offset = mouseResult.get(clickedIndex).timeStamp;
					rt = offset - onset;
					if (hitPtr != null) {
						selected = hitPtr.getName();
					}

					finishUp();
					return;
				}
			}
		}

		// check duration
		if (duration > 0) {
			// durationEndTime comes from the VSync listener, and rt is not set for a duration end.
			if (Timing.getTimeStamp() >= durationEndTime) {
				endType = EndType.DURATION;
				offset = durationEndTime;
				finishUp();
				return;
			}
		}

		// A positive value is taken as the finish timestamp and becomes offset.
		if (events.getSoundEventReceived() > 0) {
			endType = EndType.SOUNDFINISHED;
			offset = events.getSoundEventReceived();
			finishUp();
			return;
		}

		if (events.getVideoEventReceived() > 0) {
			endType = EndType.VIDEOFINISHED;
			offset = events.getVideoEventReceived();
			finishUp();
			return;
		}
	}

	// name of the first control hit at the given position, "" if none
	public String getAOI(double x, double y) {
		// The first control in list order whose hit test passes gives the name.
		for (BaseControl bc : controls) {
			if (bc.hitTest(x, y)) {
				return bc.getName();
			}
		}
		return "";
	}

	// sets jump position for flow controller
	public void jumpTo(String targetObject) throws Exception {
		// Status is ended before the flow jump.
		status = Status.ENDED;

		experiment.flow.jumpTo(targetObject);
	}

	public void jumpToEndTrial() throws Exception {
		status = Status.ENDED;

		experiment.flow.jumpToEndTrial();
	}

	public int getCurTrialIndex() {
		return parent.getCurTrialIndex();
	}

	public int getTrialCount() {
		return parent.getTrialCount();
	}

	public String getTrialItem(int trialIndex, String item) throws Exception {
		if (parent == null) {
			throw new Exception("Page has no parent.");
		}

		return parent.getTrialItem(trialIndex, item);
	}

	public String getCurTrialItem(String item) throws Exception {
		if (parent == null) {
			throw new Exception("Page has no parent.");
		}
		return parent.getCurTrialItem(item);
	}

	public String getListName() throws Exception {
		if (parent == null) {
			throw new Exception("Page has no parent.");
		}
		return parent.fileName;
	}

	public void setCurTrialItem(String key, String value) throws Exception {
		if (parent == null) {
			throw new Exception("Page has no parent.");
		}
		// Keys are stored under the page's full name; page "L.P" and key "resp" give "L.P.resp".
		key = this.getFullName() + "." + key;
		experiment.results.storeTrialItem(key, value);
	}

	// userdata
	public void setUserData(String key, String value) {
		userData.put(key, value);
	}

	public String getUserData(String key) throws Exception {
		// A missing key throws rather than returning null.
		if (!userData.containsKey(key)) {
			throw new Exception("Page: " + name + "\n" + "getUserData: can`t find key\n" + key);
		}
		return userData.get(key);
	}

	public void addHTMLResults(String s) throws Exception {
		// Without a parent list the HTML goes through addHTML, otherwise through storeHTML.
		if (parent == null) {
			experiment.results.addHTML(s);
		} else {
			experiment.results.storeHTML(s);
		}
	}

	public void quitWithoutSaving() throws Exception {
		experiment.quitWithoutSaving();
	}

	@Override
	public void cleanup() {
		for (BaseControl control : controls) {
			try {
				// Each control's errors are ignored so that every control gets its cleanup.
				control.cleanup();
			} catch (Exception ex) {
			}
		}
	}

	// called by main flow controller to add results to array
	public void saveResults() throws Exception {
		// In test mode with headers saved, placeholder entries are added for the enabled keyboard
		// and mouse.
		if (testLoadOnly == 1) {
			if (experiment.getSaveHeaders()) {
				if (keyboardEnabled) {
					keyPressed.add("{DUMMY}");
				}
				if (mouseDownEnabled) {
					mouseClicked.add("{DUMMY}");
					selected = "DUMMY";
				}
			}
		}
		cleanup();

		// Stamped after control cleanup.
		end = Timing.getTimeStamp();
		// Pages without a list go through addPage, others through storePage.
		if (parent == null) {
			experiment.results.addPage(this);
		} else {
			experiment.results.storePage(this);
		}
	}

	// define the status type
	public static enum Status {
		INIT, VSYNC, FRAME, EVENTRECEIVED, WAITFOREND, ENDED
	}

	public static enum EndType {
		NONE, DURATION, KEYPRESSED, MOUSECLICKED, SOUNDFINISHED, VIDEOFINISHED, USER
	}
}
