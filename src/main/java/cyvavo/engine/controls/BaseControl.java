/*
 * Holds what every on-screen control shares: position, size, alignment, a start time relative to
 * the page start, and the substitution of bracketed variables into the control's source strings.
 * Positions and sizes up to 1 are treated as fractions of the static window size, and larger
 * values as pixels. cX/cY do that conversion, and the setters keep both the value as given and the
 * converted one. Alignment turns the anchor x,y into a left/top edge, which getRect and the hit
 * tests use. checkListItem switches on controlType, casts to the subclass and sends each original
 * string through checkVariables, which replaces each [name] token from the list's current trial
 * row or from UserData.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.graphics.IGraphics;
import cyvavo.engine.userdata.UserData;
import cyvavo.engine.utils.RectangleD;
import cyvavo.engine.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseControl {

	boolean logResults = true;

	public ControlType controlType;

	/**
	 * Shared by every control; a static float defaults to 0, so ratio conversions give 0 until
	 * setWindowSize has run.
	 */
	public static float windowWidth, windowHeight;
	/**
	 * Shared by all controls; each control's own startTime is an offset added to this in
	 * getTimeToStart.
	 */
	public static long pageTimeStarted;

	boolean enabled = true;
	public boolean autoStart = true;

	/**
	 * When null, getRect builds a fresh rectangle from the aligned position; updateX and updateY
	 * write into this object directly, so they require it to be set first.
	 */
	RectangleD rect;
	String name, parentName, fullName;
	UserList listParent;
	Page parent;

	boolean delayControlBuild = false;

	boolean validClick = false;

	long startTime = 0;
	boolean started = false;

	public boolean invalidate = false;

	public static IGraphics graphics;

	public boolean reInit = false;

	/**
	 * Converted (pixel) values once a setter has run; the defaults are ratios that are never
	 * converted unless setX/setY/setWidth/setHeight is called.
	 */
	protected double x = 0.5, y = 0.5, w = 0.5, h = 0.1;
	/**
	 * Values as supplied (ratio or pixels); getX/getY/getWidth/getHeight reconvert from these on
	 * each call, while x/y/w/h keep whatever window size was current when they were set.
	 */
	protected double xOrig = x, yOrig = y, wOrig = w, hOrig = h;
	XAlign xAlign = XAlign.CENTER;
	YAlign yAlign = YAlign.CENTER;
	int zOrder = 0;

	public void setLogResults(boolean v) {
		logResults = v;
	}

	public boolean getLogResults() {
		return logResults;
	}

	public ControlType getControlType() {
		return controlType;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean v) {
		enabled = v;
	}

	public boolean getAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean v) {
		autoStart = v;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String v) {
		fullName = v;
	}

	public void setParentName(String v) {
		parentName = v;
		// String concatenation turns a null parentName into "null.<name>" rather than failing.
		fullName = parentName + "." + name;
	}

	public void setListParent(UserList v) {
		listParent = v;
	}

	public UserList getListParent() throws Exception {
		return listParent;
	}

	public void setPageParent(Page v) {
		parent = v;
	}

	public Page getPageParent() {
		return parent;
	}

	public void parseVariables(UserList lst) throws Exception {
		// Rebuilds fullName from the parent name, so repeated calls keep "p.t".
		setParentName(parentName);
		// Passes this control and the given list into the type-switched substitution, so the
		// evaluated strings come from that list's current trial row.
		checkListItem(this, lst);
	}

	public void setDelayControlBuild(boolean v) {
		delayControlBuild = v;
	}

	public boolean getDelayControlBuild() {
		return delayControlBuild;
	}

	public void setInvalidate(boolean v) {
		invalidate = v;
	}

	public boolean getInvalidate() {
		return invalidate;
	}

	public BaseControl(ControlType ctrType, String nm) {
		controlType = ctrType;
		name = nm;
	}

	public IGraphics getGraphics() {
		return graphics;
	}

	public static void setWindowSize(int w, int h) {
		windowWidth = w;
		windowHeight = h;
	}

	void setIsInit(boolean isInit) {

	}

	public void init(boolean reInitialise) throws Exception {

	}

	public void getGraphicUpdatedControl() throws Exception {

	}

	public void cleanup() throws Exception {

	}

	void setPageTimeStarted(long v) {
		pageTimeStarted = v;
	}

	long getPageTimeStarted() {
		return pageTimeStarted;
	}

	/**
	 * Absolute time the control should start; for example pageTimeStarted 1000 and startTime 500
	 * give 1500.
	 */
	long getTimeToStart() {
		return pageTimeStarted + startTime;
	}

	public void setStartTime(long v) {
		startTime = v;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setValidClick(boolean v) {
		validClick = v;
	}

	public boolean getValidClick() {
		return validClick;
	}

	void setRect(RectangleD val) {
		rect = val;
	}

	public RectangleD getRect() {

		if (rect == null) {
			// The computed rectangle uses the aligned left/top edge with the already converted w
			// and h, and is not stored in rect.
			return new RectangleD(getAlignedX(false), getAlignedY(false), w, h);

		} else
			return rect;
	}

	public double getX() {

		// Recomputed from xOrig with the current window width: with windowWidth 800, xOrig 0.25
		// gives 200, and xOrig 300 stays 300.
		return cX(xOrig);

	}

	public void setX(double val) {
		xOrig = val;
		x = cX(val);
	}

	public double getY() {
		return cY(yOrig);
	}

	public void setY(double val) {

		yOrig = val;
		y = cY(val);
	}

	public double getWidth() {

		return cX(wOrig);

	}

	public void setWidth(double val) {

		wOrig = val;
		w = cX(val);
	}

	public double getHeight() {

		return cY(hOrig);

	}

	public void setHeight(double val) {
		hOrig = val;
		h = cY(val);
	}

	public double getXOrig() {
		return xOrig;
	}

	public void setXOrig(double val) {
		xOrig = val;
	}

	public double getYOrig() {
		return yOrig;
	}

	public void setYOrig(double val) {
		yOrig = val;
	}

	public double getWidthOrig() {
		return wOrig;
	}

	public void setWidthOrig(double val) {
		wOrig = val;
	}

	public double getHeightOrig() {
		return hOrig;
	}

	public void setHeightOrig(double val) {
		hOrig = val;
	}

	public XAlign getXAlign() {
		return xAlign;
	}

	public void setXAlign(XAlign val) {
		xAlign = val;
	}

	public YAlign getYAlign() {
		return yAlign;
	}

	public void setYAlign(YAlign val) {
		yAlign = val;
	}

	/**
	 * With centreSprite false this returns the left edge, with true the horizontal centre; for
	 * x=400, w=100 it gives 400/450 for LEFT, 300/350 for RIGHT and 350/400 for CENTER.
	 */
	public double getAlignedX(boolean centreSprite) {

		switch (xAlign) {
		case LEFT:
			return !centreSprite ? x : x + w / 2;
		case RIGHT:
			return !centreSprite ? x - w : x - w / 2;
		case CENTER:
			return !centreSprite ? x - w / 2 : x;
		default:
			return 0;
		}
	}

	/**
	 * Same mapping on the vertical axis; for y=300, h=40 it gives 300/320 for TOP, 260/280 for
	 * BOTTOM and 280/300 for CENTER.
	 */
	public double getAlignedY(boolean centreSprite) {

		switch (yAlign) {
		case TOP:
			return !centreSprite ? y : y + h / 2;
		case BOTTOM:
			return !centreSprite ? y - h : y - h / 2;
		case CENTER:
			return !centreSprite ? y - h / 2 : y;
		default:
			return 0;
		}
	}

	/**
	 * Takes val as a new position rather than an offset, converts it, and copies it into rect.x;
	 * xOrig is left unchanged, so getX still reports the earlier value.
	 */
	public void updateX(double val) {

		x = cX(val);
		rect.x = x;
	}

	public void updateY(double val) {

		// Adds val to the current pixel position and stores the sum through setY, so yOrig becomes
		// a pixel value; for example 300 + 10 gives 310, which stays in pixels because it is above
		// 1.
		setY(getY() + val);
		rect.y = y;
	}

	public void updateWidth(double val) {

		// Like updateY it adds a pixel delta and stores it back into wOrig and w, but rect is not
		// touched, so a stored rect keeps its old width.
		setWidth(getWidth() + val);
	}

	public void updateHeight(double val) {

		setHeight(getHeight() + val);
	}

	/**
	 * The threshold is strictly greater than 1, so exactly 1 means the full window width, while
	 * 1.5 is taken as 1.5 pixels.
	 */
	public double cX(double x) {
		if (x > 1)
			return x;
		else
			return x * windowWidth;
	}

	public double cY(double y) {
		if (y > 1)
			return y;
		else
			return y * windowHeight;
	}

	double cXInit(double origX) {
		return 0;
	}

	double cYInit(double origY) {
		return 0;
	}

	public double getLeft() {
		return getAlignedX(false);
	}

	public double getTop() {
		return getAlignedY(false);
	}

	public double getRight() {
		return getAlignedX(false) + w;
	}

	public double getBottom() {
		return getAlignedY(false) + h;
	}

	public double getCenterX() {
		return getAlignedX(false) + w / 2;
	}

	public double getCenterY() {
		return getAlignedY(false) + h / 2;
	}

	/**
	 * These read the raw anchor x/y without applying alignment, so they treat the anchor as the
	 * top-left corner.
	 */
	public double getCurLeft() {
		return x;
	}

	public double getCurTop() {
		return y;
	}

	public double getCurRight() {
		return x + w;
	}

	public double getCurBottom() {
		return y + h;
	}

	public double getCurCenterX() {
		return x + w / 2;
	}

	public double getCurCenterY() {
		return y + h / 2;
	}

	/**
	 * Inverse of cX for pixel input: 200 with windowWidth 800 gives 0.25.
	 */
	public double convertXToRatio(double x) {
		return x / windowWidth;
	}

	public double convertYToRatio(double y) {
		return y / windowHeight;
	}

	public int getZOrder() {
		return zOrder;
	}

	public void setZOrder(int zO) {
		zOrder = zO;
	}

	ArrayList<String> retrieveVariables(String cntnt) {
		// Matches '[' followed by one or more characters that are neither ']' nor a backslash,
		// then ']'; "Hi [name]" yields "[name]", while "[]" and "[x\]" yield nothing.
		String regExp = "\\[[^\\]\\\\]+]";
		ArrayList<String> foundVars = new ArrayList<String>();

		// Create Pattern instance
		Pattern pattern = Pattern.compile(regExp);

		// Get matcher instance
		Matcher matcher = pattern.matcher(cntnt);

		// Create a list of the variables that exist in string
		while (matcher.find()) {
			// The stored token keeps its brackets, because substituteVariables replaces the whole
			// token text in the content.
			foundVars.add(matcher.group());

		}

		return foundVars;
	}

	String substituteVariables(LinkedHashMap<String, String> curTrialItems, ArrayList<String> varsToChange,
			String content) throws Exception {
		String curVar = "";
		try {
			for (String item : varsToChange) {
				curVar = item;

				// Strips the surrounding brackets to get the lookup key, so "[name]" looks up
				// "name".
				String key = curVar.substring(1, curVar.length() - 1);

				// if item exists already in trialItems list
				if (curTrialItems != null && curTrialItems.get(key) != null) {
					// String.replace substitutes every occurrence of the token, so a duplicate
					// token in the list finds nothing left to replace.
					content = content.replace(item, curTrialItems.get(key));
				} else {
					// get sys variable value from sys variables list
					key = UserData.getItem(key);
					// If UserData returns null here, replace throws a NullPointerException, which
					// the catch below turns into the "Can`t substitute" message.
					content = content.replace(item, key);
				}
			}

			// A backslash inside brackets stops the regex from matching, so "[x\]" survives
			// substitution and is turned into the literal text "[x]" here.
			content = content.replace("\\", ""); // remove slash used to avoid substitution
			content = Tools.removeQuotes(content);
			return content;
		} catch (Exception ex) {
			// The message names only the token being processed when the failure happened; the
			// original exception is not chained.
			throw new Exception("Can`t substitute: " + curVar);
		}
	}

	/**
	 * Content without '[' is returned unchanged, with no backslash or quote processing; otherwise
	 * the tokens are resolved against the list's current trial row when a list is given, and
	 * against UserData alone when it is null.
	 */
	String checkVariables(String content, UserList listParent) throws Exception {
		// get list of variables in contents of line from controlData file
		if (content.contains("[")) {
			ArrayList<String> varsToChange = retrieveVariables(content);
			if (listParent != null) {
				// Uses the listParent parameter, which shadows the field of the same name.
				LinkedHashMap<?, ?> curTrialItems = listParent.getCurTrialItems();
				content = substituteVariables((LinkedHashMap<String, String>) curTrialItems, varsToChange, content);
			} else
				content = substituteVariables(null, varsToChange, content);
		}

		return content;
	}

	/**
	 * Writes evaluated strings into the control and returns the same object. Any Exception gets
	 * the control's type and name prefixed to its message. The AssertionError for an unhandled
	 * type is an Error, so it escapes the catch without that prefix.
	 */
	public BaseControl checkListItem(BaseControl control, UserList listParent) throws Exception {

		String controlIdentity = "";

		try {
			switch (control.controlType) {
			case TEXT:
			case EYETRACKER_TOBII_FIXATION:
			// All three types are cast to TextControl, so a control declared with any of them must
			// be a TextControl instance or the cast fails.
			case BUTTON:
				controlIdentity = "Text: " + control.getName() + "\n";
				((TextControl) control).setTextEval(checkVariables(((TextControl) control).getOrigText(), listParent));
				break;
			case TEXTINPUT:
				controlIdentity = "TextInput: " + control.getName() + "\n";
				((TextInputControl) control)
						.setTextEval(checkVariables(((TextInputControl) control).getOrigText(), listParent));
				((TextInputControl) control)
						.setQuestionEval(checkVariables(((TextInputControl) control).getOrigQuestion(), listParent));
				break;
			case TEXTLEFTRIGHT:
				controlIdentity = "TextLeftRight: " + control.getName() + "\n";
				String tstStrLeft = checkVariables(((TextLeftRightControl) control).getOrigTextLeft(), listParent);
				String tstStrRight = checkVariables(((TextLeftRightControl) control).getOrigTextRight(), listParent);

				((TextLeftRightControl) control).setTextLeftEval(tstStrLeft);
				((TextLeftRightControl) control).setTextRightEval(tstStrRight);
				break;
			case PICTURE:
				controlIdentity = "Picture: " + control.getName() + "\n";
				((PictureControl) control)
						.setPictureEval(checkVariables(((PictureControl) control).getOrigPicture(), listParent));
				break;
			case VIDEO:
				controlIdentity = "Video: " + control.getName() + "\n";
				((VideoControl) control).setVideoEval(checkVariables(((VideoControl) control).getOrigVideo(), listParent));
				break;
			case SOUND:
				controlIdentity = "Sound: " + control.getName() + "\n";
				((SoundControl) control).setSoundEval(checkVariables(((SoundControl) control).getOrigSound(), listParent));
				break;
			// These types have no source strings to substitute, so controlIdentity stays empty for
			// them.
			case GRAPHICS:
			case GRAPHICS_CONTAINER:
			case VU_METER:
			case EYETRACKER_TOBII_TRACKSTATUS:
			case EYETRACKER_TOBII_CALIBRATE:
				// nothing to substitute
				break;
			case RECORD:
				controlIdentity = "Record: " + control.getName() + "\n";
				((RecordControl) control).setRecordEval(checkVariables(((RecordControl) control).getOrigRecord(), listParent));
				break;
			case SELECTION:
				controlIdentity = "Selection: " + control.getName() + "\n";
				ArrayList<String> tstSelList = ((SelectionControl) control).getOrigText();
				// 0th item is question, 1st the first answer
				for (int i = 0; i < tstSelList.size(); i++) {
					String ansCheckedStr = checkVariables(tstSelList.get(i), listParent);
					if (i == 0)
						((SelectionControl) control).getQuestionControl().setTextEval(ansCheckedStr);
					else
						((SelectionControl) control).getAnswerControl(i - 1).setTextEval(ansCheckedStr);
				}
				break;
			case RATING:
				controlIdentity = "Rating: " + control.getName() + "\n";
				((RatingControl) control)
						.setQuestionEval(checkVariables(((RatingControl) control).getOrigQuestion(), listParent));
				ArrayList<String> tstRateList = ((RatingControl) control).getOrigText();
				// 0th item is left hand label, 1st is right hand label, 2nd is for the first answer

				for (int i = 0; i < tstRateList.size(); i++) {
					String ansCheckedStr = checkVariables(tstRateList.get(i), listParent);
					if (i == 0)
						((RatingControl) control).getTextControl().setTextLeftEval(ansCheckedStr);
					else if (i == 1)
						((RatingControl) control).getTextControl().setTextRightEval(ansCheckedStr);
					else
						((RatingControl) control).getAnswerControl(i - 2).setTextEval(ansCheckedStr);
				}

				break;
			case SLIDER:
				controlIdentity = "Slider: " + control.getName() + "\n";
				((SliderControl) control)
						.setQuestionEval(checkVariables(((SliderControl) control).getOrigQuestion(), listParent));
				break;
			case DROPDOWN:
				controlIdentity = "DropDown: " + control.getName() + "\n";
				((DropDownControl) control).setListEval(checkVariables(((DropDownControl) control).getOrigList(), listParent));
				((DropDownControl) control)
						.setQuestionEval(checkVariables(((DropDownControl) control).getOrigQuestion(), listParent));
				break;
			case MULTI_SELECTION:
				controlIdentity = "MultiSelection: " + control.getName() + "\n";
				String strTstAns = checkVariables(((MultiSelectionControl) control).getOrigType(), listParent);

				((MultiSelectionControl) control).setTypeEval(strTstAns);
				((MultiSelectionControl) control)
						.setFeedbackEval(checkVariables(((MultiSelectionControl) control).getOrigFeedback(), listParent));

				// counter
				String strCount = checkVariables(((MultiSelectionControl) control).getOrigCount(), listParent);
				// The evaluated count returned here bounds the answer loops below.
				int iCount = ((MultiSelectionControl) control).setCountEval(strCount);

				// TEXTINPUT has no branch here, so it gets only the type, feedback and count
				// substitution above.
				switch (((MultiSelectionControl) control).getType()) {
				case RADIOBUTTON:
				case RADIOBUTTONOTHER:
				case CHECKBOX:
					// check contents of all possible answers
					String strTstMulti = ((MultiSelectionControl) control).getAnswers();
					for (int ii = 0; ii < iCount; ii++) {
						// Appends a 1-based index to the base string, so "ans" with ii=0 is
						// checked as "ans1"; it is only substituted if the result contains a
						// bracketed token.
						strTstAns = checkVariables(strTstMulti + String.valueOf(ii + 1), listParent);
						((MultiSelectionControl) control).setAnswersEval(ii, strTstAns);
					}

					break;
				case DROPDOWNLIST:
					// check contents of all possible answers
					String strTstDrop = ((MultiSelectionControl) control).list_getList();
					for (int ii = 0; ii < iCount; ii++) {
						strTstAns = checkVariables(strTstDrop + String.valueOf(ii + 1), listParent);
						((MultiSelectionControl) control).setListEval(ii, strTstAns);
					}
					break;
				case RATING:
					strTstMulti = ((MultiSelectionControl) control).ratingGetAnswers();
					for (int ii = 0; ii < iCount; ii++) {
						// Unlike the other branches, this one wraps the name in brackets, so each
						// rating entry is always a variable lookup: base "r" with ii=0 looks up
						// "[r1]".
						strTstAns = checkVariables("[" + strTstMulti + String.valueOf(ii + 1) + "]", listParent);
						((MultiSelectionControl) control).setRatingEval(ii, strTstAns);
					}
					break;
				case SLIDER:
					((MultiSelectionControl) control)
							.sliderSetPosEval(checkVariables(((MultiSelectionControl) control).getSliderOrigPos(), listParent));
					((MultiSelectionControl) control)
							.sliderSetMinEval(checkVariables(((MultiSelectionControl) control).getSliderOrigMinValue(), listParent));
					((MultiSelectionControl) control)
							.sliderSetMaxEval(checkVariables(((MultiSelectionControl) control).getSliderOrigMaxValue(), listParent));

					break;
				}

				break;

			default:
				throw new AssertionError("BaseControl, checkListItem: " + control.controlType);

			}
		} catch (Exception ex) {
			throw new Exception(controlIdentity + ex.getMessage());
		}

		return control;
	}

	public enum ControlType {
		PAGE, LIST, CODE, TEXT, TEXTINPUT, TEXTLEFTRIGHT, PICTURE, VIDEO, SOUND, SPECTROGRAM, PAGEHTML, GRAPHICS, GRAPHICS_CONTAINER, RECORD, VU_METER, PARALLEL, EVENTBOX, EYETRACKER_TOBII_TRACKSTATUS, EYETRACKER_TOBII_CALIBRATE, EYETRACKER_TOBII_FIXATION, GEOMETRIC, SELECTION, RATING, ACCURACY, BUTTON, SLIDER, DROPDOWN, MULTI_SELECTION;

		/**
		 * Case-sensitive match on the enum name, whereas getElementFromString ignores case and
		 * returns null when nothing matches.
		 */
		public static boolean contains(String commandString) {
			for (ControlType control : ControlType.values())
				if (control.name().equals(commandString))
					return true;
			return false;
		}

		public static ControlType getElementFromString(String commandString) {
			for (ControlType control : ControlType.values())
				if (control.name().equalsIgnoreCase(commandString))
					return control;
			return null;
		}
	}

	public enum MultiSelectionType {
		TEXTINPUT, RADIOBUTTON, RADIOBUTTONOTHER, CHECKBOX, DROPDOWNLIST, RATING, SLIDER
	}

	public enum QuestionAlign {
		LEFT, CENTER, RIGHT;
	}

	public enum XAlign {
		LEFT, RIGHT, CENTER;
	}

	public enum YAlign {
		TOP, BOTTOM, CENTER;
	}

	public boolean hitTest(Events.MouseRec mr) {
		double x = mr.xPos;
		double y = mr.yPos;

		RectangleD r = getRect();

		// Edges are inclusive: for a rect at x=350 with width 100, a click at 450 hits and one at
		// 450.1 misses.
		if (x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height)
			return true;
		else
			return false;
	}

	public boolean hitTest(double x, double y) {
		RectangleD r = getRect();

		if (x >= r.x && x <= r.x + r.width && y >= r.y && y <= r.y + r.height)
			return true;
		else
			return false;
	}

	/**
	 * Delegates to the coordinate overload, so both perform the same inclusive test against
	 * getRect.
	 */
	public boolean hitTestByXY(double x, double y) {
		return hitTest(x, y);
	}

}
