/*
 * Collects experiment results as key/value rows and writes them to a tab-delimited .edr file.
 * Callers gather values for the current trial into the shared trialResults map through the store
 * and add methods. addTrial, addPage or addHTML then snapshot that map into results, widen headers
 * and clear it. In ONTHEFLY mode, createResultPath also opens a .tmp file, and each row or
 * user-info record is appended there as a tagged line, which convertTmpToEdr can later rebuild
 * into an .edr. userInfo and trialResults are static, so every instance reads and writes the same
 * maps.
 */
package cyvavo.engine;

import cyvavo.engine.controls.BaseControl;
import cyvavo.engine.controls.ButtonControl;
import cyvavo.engine.controls.DropDownControl;
import cyvavo.engine.controls.GraphicsControl;
import cyvavo.engine.controls.MultiSelectionControl;
import cyvavo.engine.controls.Page;
import cyvavo.engine.controls.PictureControl;
import cyvavo.engine.controls.RatingControl;
import cyvavo.engine.controls.RecordControl;
import cyvavo.engine.controls.SelectionControl;
import cyvavo.engine.controls.SliderControl;
import cyvavo.engine.controls.SoundControl;
import cyvavo.engine.controls.TextControl;
import cyvavo.engine.controls.TextInputControl;
import cyvavo.engine.controls.VUControl;
import cyvavo.engine.controls.VideoControl;
import cyvavo.engine.utils.Table;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Results {

	/**
	 * In the code shown, ONTHEFLY makes createResultPath open the .tmp file and lets writeTmpLine
	 * write to it; ENDONLY writes nothing until save is called.
	 */
	public enum SavingOptions {
		ENDONLY, ONTHEFLY 
    }	
	/**
	 * The two-argument constructor keeps this default.
	 */
	SavingOptions savingOptions = SavingOptions.ONTHEFLY;
	
	ExperimentBuild experimentBuild;	
	/**
	 * addUserInfo replaces this map wholesale; its entries reach every row through
	 * addUserInfoToResult or through save's addContentOverAllRows.
	 */
	static LinkedHashMap<String, String> userInfo = new LinkedHashMap<String, String>();
	/**
	 * Holds one copy per finished row, so clearing trialResults afterwards does not empty the
	 * stored rows.
	 */
	List<TreeMap<String, String>> results = new ArrayList<TreeMap<String, String>>();
	/**
	 * Case-insensitive keys mean "RT" and "rt" collapse into a single entry, and the later put
	 * wins.
	 */
	static TreeMap<String,String> trialResults = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * The union of keys over all finished rows, sorted case-insensitively; this order becomes the
	 * column order in save.
	 */
	SortedSet<String> headers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	String fileName;
	
	/**
	 * Stays null until createResultPath runs, so the temp-file and save methods depend on that
	 * call having happened first.
	 */
	public static String resultPath;
	
	public static String getResultPath() {
		return resultPath;
	}

	/**
	 * Expects resultPath to contain a dot, as the ".edr" suffix from createResultPath provides;
	 * for example "results/exp.edr" gives "results/exp".
	 */
	public static String getResultPathWithoutExt() {
		int pointPos = resultPath.lastIndexOf(".");
		return resultPath.substring(0, pointPos);
	}	

	/**
	 * Only stores its arguments; no directory or file is touched until createResultPath.
	 */
	public Results(ExperimentBuild experimentBuild, String fileName) throws Exception {		
		super();				
		this.experimentBuild = experimentBuild;
		this.fileName = fileName;		
	}

	public Results(ExperimentBuild experimentBuild, String fileName, SavingOptions savingOptions) throws Exception {		
		this(experimentBuild, fileName);
		this.savingOptions = savingOptions;
	}
	
	/**
	 * The assignment shares the caller's map, so later setUserData calls also write into it; a
	 * userInfo record goes to the .tmp file only if it is already open.
	 */
	public void addUserInfo(LinkedHashMap<String, String> userInfoResult) throws Exception {		
		userInfo = userInfoResult;
		writeTmpLine(userInfo);
	}

	/**
	 * An empty listStatus adds no listStatus column; otherwise the status becomes part of this row
	 * before the snapshot.
	 */
	public void addTrial(String listStatus) throws Exception {
		if (listStatus.length() > 0) {
			headers.add("listStatus");
			trialResults.put("listStatus", listStatus);				
		}
		// The copy constructor takes a SortedMap, so the copy keeps the case-insensitive ordering;
		// the copy is needed because the map is cleared right after.
		results.add(new TreeMap<String, String>(trialResults));
		headers.addAll(trialResults.keySet());			
		writeTmpLine(trialResults);		
		trialResults.clear();
	}
	
	/**
	 * True when anything has been stored since the last row was flushed.
	 */
	public boolean hashTrialResults() {
		if (trialResults.size() > 0) return true;
		return false;
	}
	
	public static String getUserData(String key) throws Exception {
		return userInfo.get(key);
	}
	
	public static void setUserData(String key, String value) {		
		userInfo.put(key, value);
	}
	
	/**
	 * Numbers are stored as String.valueOf text, so 3 becomes "3" and 2.5 becomes "2.5".
	 */
	public static void setUserData(String key, int value) {		
		userInfo.put(key, String.valueOf(value));
	}
	
	public static void setUserData(String key, double value) {		
		userInfo.put(key, String.valueOf(value));
	}
	
	public static void setUserData(String key, float value) {		
		userInfo.put(key, String.valueOf(value));
	}
	
	/**
	 * Scans finished rows oldest first and returns the first match, then the pending trial; equals
	 * makes this lookup case-sensitive, so "page1.rt" does not match a stored "Page1.rt". Returns
	 * null when no row has the key.
	 */
	public String getResults(String key) {
		for(TreeMap<String,String> tm : results) {
			for(Map.Entry<String,String> entry : tm.entrySet()) {
				if(entry.getKey().equals(key)) return entry.getValue();
			}
		}
		if(trialResults.size() > 0)
			for(Map.Entry<String,String> entry : trialResults.entrySet()) {
				if(entry.getKey().equals(key)) return entry.getValue();
			}
		return null;
	}
	
	/**
	 * Every key is prefixed with the page's full name: a page named "Trial.P1" yields
	 * "Trial.P1.start", "Trial.P1.onset" and so on. CODE pages get only the four timing keys.
	 */
	TreeMap<String,String> pageInfo(Page page) throws Exception {
		TreeMap<String, String> pageInfoAr = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);			
	    
		String pageStr = "";
	    pageStr = page.getFullName();			
	    pageInfoAr.put(pageStr + ".start", String.valueOf(page.start));
	    pageInfoAr.put(pageStr + ".onset", String.valueOf(page.onset));
	    pageInfoAr.put(pageStr + ".offset", String.valueOf(page.offset));
	    pageInfoAr.put(pageStr + ".end", String.valueOf(page.end));
	    	    
	    if(page.getControlType() == BaseControl.ControlType.CODE) return pageInfoAr;  
	    	    
	    pageInfoAr.put(pageStr + ".rt", String.valueOf(page.rt));
	    // Writes the USER default back into the page itself, not only into the result.
	    if(page.endType == null) page.endType = Page.EndType.USER;
	    pageInfoAr.put(pageStr + ".endType", page.endType.toString());		
	    if(page.keyPressed.size() > 0) {
		    // A single key is stored unwrapped; several keys keep the whole collection's toString
		    // form.
		    if(page.keyPressed.size() == 1) {
		    	pageInfoAr.put(pageStr + ".keyPressed", page.keyPressed.get(0).toString());
		    } else {		
		    	pageInfoAr.put(pageStr + ".keyPressed", page.keyPressed.toString());
		    }
	    }
		if(page.mouseClicked.size() > 0) {
	    	pageInfoAr.put(pageStr +".mouseClicked", page.mouseClicked.toString());
	    }
		if(page.selected != null) pageInfoAr.put(pageStr +".selected", page.selected);
	    		
		// Controls whose logResults is false add nothing; the others use the prefix "<page full
		// name>.<control name>".
		for(BaseControl control : page.controls) {
			
			if(!control.getLogResults()) continue;
			
			pageStr = page.getFullName()+"."+control.getName();					
			
			switch(control.controlType) {
				case GRAPHICS:
					GraphicsControl graphicsControl = (GraphicsControl) control;
					pageInfoAr.put(pageStr + ".graphicType", graphicsControl.graphicType.toString());
					break;
				case GRAPHICS_CONTAINER:
					break;
				case TEXT:
					TextControl textControl = (TextControl) control;
					String txt = textControl.getText();
					// A 23-character "Press the space bar now" becomes "Press the space...";
					// newlines then become "#", so the value cannot break a row of the
					// tab-delimited output.
					if(txt.length() > 15) txt = txt.substring(0,15) + "...";		
					txt = txt.replace("\n", "#");
					pageInfoAr.put(pageStr + ".text", txt);
					break;					
				case TEXTLEFTRIGHT:					
					break;
				case TEXTINPUT:
					TextInputControl textInputControl = (TextInputControl) control;
					pageInfoAr.put(pageStr + ".textInput", textInputControl.getTextInput());
					pageInfoAr.put(pageStr + ".textInputFull", textInputControl.getTextInputFull());
					break;
				case PICTURE:
					PictureControl pictureControl = (PictureControl) control;
					pageInfoAr.put(pageStr + ".picture", pictureControl.getPicture());
					break;
				case VIDEO:
					VideoControl videoControl = (VideoControl) control;
					pageInfoAr.put(pageStr + ".video", videoControl.getVideo());
					break;
				case SOUND:
					SoundControl soundControl = (SoundControl) control;
					pageInfoAr.put(pageStr + ".sound", soundControl.getSound());
					// These sit under the control's prefix, so they do not overwrite the page's
					// own onset and offset keys.
					pageInfoAr.put(pageStr + ".onset", String.valueOf(soundControl.getOnset()));
					pageInfoAr.put(pageStr + ".offset", String.valueOf(soundControl.getOffset()));
					break;
				case RECORD:
					RecordControl recordControl = (RecordControl) control;
					pageInfoAr.put(pageStr + ".record", recordControl.getRecord());
					break;				
				case VU_METER:
					VUControl vuControl = (VUControl) control;
					pageInfoAr.put(pageStr + ".recordLevel", vuControl.getOverallResult());
					break;
				case EYETRACKER_TOBII_TRACKSTATUS:
				case EYETRACKER_TOBII_CALIBRATE:
				case EYETRACKER_TOBII_FIXATION:
					break;
				case DROPDOWN:
					DropDownControl dropDownControl = (DropDownControl) control;
					pageInfoAr.put(pageStr + ".dropDown.selectedIndex", String.valueOf(dropDownControl.getSelectedIndex()));
					pageInfoAr.put(pageStr + ".dropDown.selectedItem", dropDownControl.getSelectedItem());
					break;
				case SELECTION:
					SelectionControl selectionControl = (SelectionControl) control;
					pageInfoAr.put(pageStr + ".selection", selectionControl.selectedItemsList());
					break;
				case RATING:
					RatingControl ratingControl = (RatingControl) control;
					pageInfoAr.put(pageStr + ".rating", ratingControl.selectedItemsList());
					break;
				case BUTTON:
					ButtonControl buttonControl = (ButtonControl) control;
					pageInfoAr.put(pageStr + ".button", buttonControl.getText());
					break;
				case SLIDER:
					SliderControl sliderControl = (SliderControl) control;
					pageInfoAr.put(pageStr + ".slider", sliderControl.getSelection());
					break;
				case MULTI_SELECTION:
					MultiSelectionControl multiSelectionControl = (MultiSelectionControl) control;
					pageInfoAr.put(pageStr + ".selection1", multiSelectionControl.selectedItemsList1());
					// selection2 is logged only when it is non-empty, so that column may be
					// missing from some rows.
					if(multiSelectionControl.selectedItemsList2().length() > 0) pageInfoAr.put(pageStr + ".selection2", multiSelectionControl.selectedItemsList2());
					break;
				// Any control type without a case here stops logging with an AssertionError, so
				// each new control type needs a branch.
				default:
					throw new AssertionError("Results, setPageItems: "+control.controlType);
			}
		}
		
		// Page userData goes in last and overrides any computed key with the same name, compared
		// case-insensitively.
		for(Map.Entry<String,String> entry : page.userData.entrySet()) pageInfoAr.put(entry.getKey(), entry.getValue());
		
		return pageInfoAr;		 
	}
	
	/**
	 * Merges into anything already stored, then flushes the pending items and the page together as
	 * one row.
	 */
	public void addPage(Page page) throws Exception {		
		trialResults.putAll(pageInfo(page) );
		results.add(new TreeMap<String, String>(trialResults));	
		headers.addAll(trialResults.keySet());				
		writeTmpLine(trialResults);
		trialResults.clear();
	}
	
	/**
	 * Only accumulates; the row is written by a later addTrial, addPage or addHTML.
	 */
	public void storePage(Page page) throws Exception {
		trialResults.putAll(pageInfo(page) );
	}
	
	public void storeParentTrialItems(Hashtable<String,String> parentTrialItems) {
		trialResults.putAll(parentTrialItems);
	}
	
	public void storeTrialItem(String key, Object value) {
		trialResults.put(key,String.valueOf(value));
	}
	
	/**
	 * Keys get the name as a prefix: name "q" with {a=1} stores "q.a"="1". Hashtable rejects null
	 * keys and values with a NullPointerException.
	 */
	public void storeTrialItems(String name, LinkedHashMap<String,String> items) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		for (Map.Entry<String,String> entry : items.entrySet()) ht.put(name + "."+entry.getKey(), entry.getValue());
		trialResults.putAll(ht);
	}
	
	public void storeHTML(String s) {		
		Hashtable<String, String> ht = new Hashtable<String, String>();
		// Each comma-separated token becomes a key with an empty value: "a,b" stores keys "a" and
		// "b". An empty s still yields one empty-string key.
		String[] items = s.split(",");		
		for (int i = 0; i < items.length; i++) ht.put(items[i], "");
		trialResults.putAll(ht);
	}
	
	public void addHTML(String s) throws Exception {
		TreeMap<String, String> tm = new TreeMap<String, String>();
		// Empty input returns before flushing, so no row is written and pending items stay in
		// trialResults.
		if(s.length() == 0) return;
		String[] items = s.split(",");		
		for (int i = 0; i < items.length; i++) tm.put(items[i], "");
		trialResults.putAll(tm);			
		results.add(new TreeMap<String, String>(trialResults));	
		headers.addAll(trialResults.keySet());
		writeTmpLine(trialResults);
		trialResults.clear();		
	}
	
	/**
	 * Static counterpart of storeTrialItem for callers that hold no instance.
	 */
	public static void addTrialItem(String key, Object value) {
		trialResults.put(key,String.valueOf(value));
	}
	
	/**
	 * Only rows that already exist receive the user values; rows added later do not, unless the
	 * method is called again.
	 */
	public void addUserInfoToResult() {
		headers.addAll(userInfo.keySet());
		for(int i=0; i < results.size(); i++) {		
			for (Map.Entry<String, String> entry : userInfo.entrySet()) results.get(i).put(entry.getKey(), entry.getValue());			
		}
	}
	
	public void createResultPath() throws Exception {	 	
		// The folder is relative to the working directory, and mkdir creates only that last level.
		resultPath = new File("").getAbsolutePath() + "/results/";								
		File directory = new File(resultPath);
		if(! directory.exists()) directory.mkdir();
		String subject = "";
		try {
			// Any failure reading user info is swallowed, so the subject segment is simply left
			// out.
			if(getUserData("subject") != null) subject = getUserData("subject") + "_";
		} catch(Exception ignore) {}
		// For fileName "exp" and subject "s1" this gives "results/exp_s1_<timestamp>.edr"; without
		// a subject the "s1_" part is dropped.
		resultPath += fileName + "_" + subject + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd__HH_mm_ss")) + ".edr";		
		if(savingOptions == SavingOptions.ONTHEFLY) openTempFile();
	}
	
	/**
	 * Null whenever no temp file is open; writeTmpLine then does nothing.
	 */
	OutputStreamWriter writerTmp;
	
	public void openTempFile() throws Exception {
		openTempFile(fileName);
	}
	
	public void openTempFile(String fileName) throws Exception {		
		try {			
			// Swaps the extension, so ".../exp_s1_x.edr" writes to ".../exp_s1_x.tmp". Any open
			// error is rethrown with only its message.
			writerTmp = new OutputStreamWriter(new FileOutputStream(resultPath.substring(0, resultPath.lastIndexOf(".")) + ".tmp"), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new Exception("Results.openFile()\n" + ex.getMessage());
		}
		// The file starts with the current user info, so a conversion has it even if addUserInfo
		// is never called.
		writeTmpLine(userInfo);
	}
	
	// Each trial becomes one "<line>" row of "<pair>key,value</pair>" entries
	public void writeTmpLine(TreeMap<String, String> line) throws Exception {
		// Flushing after every row keeps each completed row on disk if the session stops early.
		if(savingOptions != SavingOptions.ONTHEFLY || writerTmp == null) return;
		writerTmp.write("<line>");
		for (Map.Entry<String, String> entry : line.entrySet()) writerTmp.write("<pair>" + entry.getKey() + "," + entry.getValue() + "</pair>");
		writerTmp.write("</line>\n");
		writerTmp.flush();
	}
	
	/**
	 * The <userInfo> tag is what lets convertTmpToEdr tell these records apart from data rows.
	 */
	public void writeTmpLine(LinkedHashMap<String, String> line) throws Exception {
		if(savingOptions != SavingOptions.ONTHEFLY || writerTmp == null) return;
		writerTmp.write("<userInfo>");
		for (Map.Entry<String, String> entry : line.entrySet()) writerTmp.write("<pair>" + entry.getKey() + "," + entry.getValue() + "</pair>");
		writerTmp.write("</userInfo>\n");
		writerTmp.flush();
	}
	
	public void closeTempFile() throws Exception {
		// Resetting to null makes a second call, or any later writeTmpLine, do nothing.
		if(writerTmp != null) writerTmp.close();
		writerTmp = null;
	}
	
	public void convertTmpToEdr(String path) throws Exception {
		BufferedReader reader=null;				
		try {		
			String line;	
			Pattern pattern = Pattern.compile("<pair>(.*?)</pair>");				
			reader = new BufferedReader( new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8) );	
			ArrayList<TreeMap<String, String>> list = new ArrayList<TreeMap<String, String>>();
			// This set is case-sensitive, unlike the rows' own maps and the instance headers
			// field.
			TreeSet<String> headers = new TreeSet<String>();
			LinkedHashMap<String, String> userInfo = new LinkedHashMap<String, String> ();
			while ((line = reader.readLine()) != null) {	
								
		        Matcher m = pattern.matcher(line);
		        TreeMap<String, String> tm = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);      
		        while (m.find()) {            
		            // The split limit of 2 keeps commas inside the value: "note,a,b" gives key
		            // "note" and value "a,b". A pair with no comma gets an empty value.
		            String[] items = m.group(1).split(",", 2);
		            tm.put(items[0], items.length > 1 ? items[1] : "");
		        }		        
		        // Lines that start with neither tag are ignored. Only "<line>" keys become row
		        // headers. userInfo records merge, so a later record wins for a repeated key.
		        if(line.startsWith("<line>")) { list.add(tm); headers.addAll(tm.keySet()); }
		        else if(line.startsWith("<userInfo>")) userInfo.putAll(tm);
	        }
			
			// The output path replaces the extension with ".edr", next to the .tmp file.
			save(path.substring(0, path.lastIndexOf(".")) + ".edr", headers, userInfo, list);
		
		} finally { if (reader != null) reader.close(); }		
	}
	
	/**
	 * Returns a fixed-size list in the headers' sorted order.
	 */
	public List<String> getHeaders() {
		return Arrays.asList(headers.toArray(new String[headers.size()]));
	}
	
	/**
	 * An empty path makes the overload fall back to the static resultPath.
	 */
	public void save() throws Exception {		
		save("", headers, userInfo, results);		
	}
		
	public void save(String fileName) throws Exception {
		save(fileName, headers, userInfo, results);		
	}
	
	/**
	 * The local resultPath shadows the static one. The table takes headers and rows first, then
	 * user values across all rows at column 0, and keepColumns trims it when selected headers
	 * exist. Any exception is rethrown with its message only.
	 */
	public void save(String path, SortedSet<String> headers, LinkedHashMap<String, String> userInfo, List<TreeMap<String, String>> results) throws Exception {
		try {			
			String resultPath = Results.resultPath;
			if(path.length() > 0) resultPath = path;
			Table table = new Table(Table.Delimiter.TAB);
			table.addHeaders(headers);
			table.addContent(results);
			table.addContentOverAllRows(0, userInfo);
			
			List<String> selHeaders = experimentBuild.getSelectedResultHeaders();
			
			if(selHeaders != null) table.keepColumns(selHeaders);			
								
			table.save(resultPath);
		    
		} catch (Exception ex) {
			throw new Exception("Results.save()\n" + ex.getMessage());
		}
	}
	
	public void saveOrig(String path, SortedSet<String> headers, LinkedHashMap<String, String> userInfo, List<TreeMap<String, String>> results) throws Exception {
		try {			
			String resultPath = Results.resultPath;
			if(path.length() > 0) resultPath = path;
			// Writes the tab-delimited file directly, without Table, filtering user-info and row
			// columns by the selected headers.
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(resultPath), StandardCharsets.UTF_8);
						
			List<String> selHeaders = experimentBuild.getSelectedResultHeaders();
					
			// Collects the header line text, user-info keys first, in the headerStr field.
			headerStr = "";			
			
			// Each user-info column is followed by a tab, so the row columns start after them.
			for (Map.Entry<String, String> entry : userInfo.entrySet()) {
				if(selHeaders != null  &&  ! selHeaders.contains(entry.getKey())) continue;
				headerStr += entry.getKey() + "\t";
			}
			
			writer.write(headerStr);				
			boolean firstDone = false;
			for(String s : headers) {	
				if(selHeaders != null  &&  ! selHeaders.contains(s)) continue;
				if(firstDone) writer.write("\t");	
				firstDone = true;
				writer.write(s);
				headerStr += s + "\t";
			}			
			writer.write("\n");
			
			for(TreeMap<String,String> list : results) {

				for (Map.Entry<String, String> entry : userInfo.entrySet()) {
					if(selHeaders != null  &&  ! selHeaders.contains(entry.getKey())) continue;
					writer.write(entry.getValue() + "\t");
				}	
				
				firstDone = false;
				
				for( String s : headers) {
					
					if(selHeaders != null  &&  ! selHeaders.contains(s)) continue;
					
					if(firstDone) writer.write("\t");	
					firstDone = true;

					// A row without the key leaves an empty cell between tabs, keeping later
					// columns aligned.
					if(list.containsKey(s)) writer.write(list.get(s));	    			
				}
				writer.write("\n");
			}
			
			writer.close();
		    
		} catch (Exception ex) {
			throw new Exception("Results.save()\n" + ex.getMessage());
		}
	}
	
	/**
	 * Holds the last header line that saveOrig built.
	 */
	String headerStr;
		
}
