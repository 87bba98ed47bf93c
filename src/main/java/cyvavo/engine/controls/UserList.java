/*
 * Runs one level of a nested experiment sequence: a list holds pages, some of which may be nested
 * lists, and a table whose rows are the trials. next() is the step function. On the first call it
 * restarts the list through resetList. After that it walks pageIndex across the pages, passes each
 * step into a sub-list until that sub-list finishes, and on running past the last page calls
 * incTrial to record results and move to the next row. Option pages are skipped unless a chosen
 * outer list is at one of their trial indexes. Results go to experiment.results, through
 * saveSubTrial for lists with sub-lists and through incTrial otherwise.
 */
package cyvavo.engine.controls;

import cyvavo.engine.ExperimentBuild;
import cyvavo.engine.utils.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserList extends BaseControl {

	/**
	 * With RANDOM the table is shuffled once each time a list is loaded.
	 */
	public static enum Randomization {SEQUENTIAL, RANDOM};	
	ExperimentBuild experiment;
	/**
	 * Enclosing list in the nesting; it prefixes fullName, supplies the outer indexes stored with
	 * results and is walked upward by checkOptionPages.
	 */
	UserList parent;	
	/**
	 * Used only by resetList, which calls its initFunc, so it must be set through setListParent
	 * before the first next().
	 */
	UserList listParent;
	
	/**
	 * Zero-based row of the table for the current trial; stored results use it plus one.
	 */
	protected int trialIndex = 0;
	/**
	 * Position in pages; inside next() it can briefly equal pages.size() until incTrial resets it
	 * to 0.
	 */
	protected int pageIndex = 0;
	protected ArrayList<BaseControl> pages = new ArrayList<BaseControl>();
	protected BaseControl curPage;
	Randomization randomization = Randomization.SEQUENTIAL;	
	/**
	 * Set by incTrial once the rows are used up or endList was requested; next() then returns
	 * false.
	 */
	protected boolean finished = false;
	String fileName;
	Table table;	
	

	public UserList(String name, ExperimentBuild experiment, UserList parent) {
		super(ControlType.LIST, name);		
		this.experiment = experiment;
		this.parent = parent;
		this.table = new Table(name);
		if(this.experiment != null)
			this.table.setTruncateListValue(this.experiment.getTruncateListValue());
		// Full names are dotted paths, e.g. a list block inside main becomes main.block; incTrial
		// and resetList key results by it.
		if(parent != null)
			this.setFullName(parent.getFullName() + "." + name);
		else
			this.setFullName(name);
	}
		
	public UserList getParent(){
		return parent;
	}
	
	public ExperimentBuild getExperiment(){
		return experiment;
	}
	
	//additional status of the List, stored together with the trial results
	String listStatus = "";
	public void setListStatus(String status){
		listStatus = status;
	}
	
	public int getCurTrialIndex(){
		return this.trialIndex;
	}
	
	public int getCurPageIndex(){
		return this.pageIndex;
	}
	
	public int getPageCount(){
		return this.pages.size();
	}
	
	public BaseControl getPage(int index){
		return pages.get(index);
	}
	
	/**
	 * Only the upper bound is checked, so a negative trialIndex is passed to Table.getItem as is.
	 * A null from the table, meaning the column is absent, becomes an exception.
	 */
	public String getTrialItem(int trialIndex, String item) throws Exception {
		if(table.size() == 0)
			throw new Exception("UserList: " + name + "\nEmpty list.");
		if(trialIndex > table.size() -1)
			throw new Exception("UserList: " + name + "\nTrial index exceeds number of rows.");
		
		String retItem = table.getItem(trialIndex, item);
		if(retItem == null)
			throw new Exception("Can't find item in list:\n" + item + "\nAt index: " + String.valueOf(trialIndex));
		else
			return retItem;
	}
	
	/**
	 * Reads from the row at trialIndex through getCurTrialItems, so it also throws on an empty
	 * table.
	 */
	public String getCurTrialItem(String item) throws Exception {
		String retItem = getCurTrialItems().get(item);
		if(retItem == null)
			throw new Exception("Can't find item in list:\n" + item); 
		else
			return retItem;
	}
	
	public void setTrialItem(int trialIndex, String item, String value) throws Exception {	
		table.setItem(trialIndex, item, value);
	}
	
	public void setTrialItemForEveryRow(String item, String value) throws Exception {	
		table.appendColumn(item, value);
	}
		
	
	public LinkedHashMap<String, String> getCurTrialItems() throws Exception {		
		
		if(table.size() == 0)
			throw new Exception("UserList: " + name + "\nEmpty list.");	
		
		return table.getRowAsDict(trialIndex);
	}
	
	public int getTrialCount() {
		return table.size();
	}	
	
	public int size() {
		return table.size();
	}	
	
	public int getTrialIndex() {
		return trialIndex;
	}
	
	public Table getTrialList() {
		return table;
	}

	public void setTrialList(List<LinkedHashMap<String, String>> list) throws Exception {
		table.setContent(list);		
	}
	public Table getRowsWhere(String header, String command) throws Exception{
		return table.getRowsWhere(header, command);
	}
	
	public Randomization getRandomization(){
		return this.randomization;
	}

	public void setRandomization(Randomization value){
		this.randomization = value;
	}		
	
	public String getFileName(){
		return this.fileName;
	}
	
	public void setFileName(String value){
		this.fileName = value;
	}	
	
	@Override
	public void setListParent(UserList userList){
		this.listParent = userList;
	}	

	public void initFunc() throws Exception{}
	
	/**
	 * Adopts the given table object itself, so with RANDOM the caller's table is shuffled in
	 * place.
	 */
	public void loadList(Table table) {    	
		this.table = table;		
		if  (randomization == Randomization.RANDOM)
			this.table.randomize();		 
    }	
	
	/**
	 * Reloads from the stored fileName, tab-delimited.
	 */
	public void loadList() throws Exception {
    	loadList(fileName, Table.Delimiter.TAB);
    }
	
	public void loadList(String fileName) throws Exception {
		loadList(fileName, Table.Delimiter.TAB);
	}
	
	/**
	 * Any failure, including one in randomize, is rethrown with only the list name and the file
	 * name, and the original message is dropped.
	 */
	public void loadList(String fileName, Table.Delimiter delimiter) throws Exception {
    	try{
    		this.fileName = fileName;
    		table.load(fileName,delimiter);   
    		// perform randomization
    		if  (randomization == Randomization.RANDOM)
    			table.randomize(); 
    	}catch(Exception ex){    		
    		throw new Exception("UserList: " + name + "\n" + "Error when loading: stimuli/" + fileName);
    	}
    }

	public void clearList(){    	
		table.clear();
    }
	
	public Table getList(){    	
		return this.table;
    }
	
	
	public Table getListClone(){
		return this.table.clone();
	}
	
	public void concatList(Table table){    	
		this.table.concat(table);
    }
	
	
	public void distinct(Table table){    	
		this.table.distinct(table);
    }
	
	/**
	 * Existing names are refused, so Table.appendColumn only receives new columns; removeColumn
	 * below refuses absent ones the same way.
	 */
	public void appendColumn(String column) throws Exception{
    	if(this.table.headersContains(column))
    		throw new Exception("UserList.appendColumn: " + this.getName() + "\n" + "Column already exists: " + column);
    	else
    		this.table.appendColumn(column);
    }
	
	public void removeColumn(String column) throws Exception{
    	if(!this.table.headersContains(column))
    		throw new Exception("UserList.removeColumn: " + this.getName() + "\n" + "Column doesn't exists: " + column);
    	else
    		this.table.removeColumn(column);
    }
	
	public void removeRow(int index) throws Exception{
    	this.table.removeRow(index);
    }
	
	/**
	 * Parses bracket groups in order, e.g. [word:house][len:5] gives word=house and len=5. Text
	 * outside brackets is ignored, and a repeated key keeps its last value.
	 */
	public void appendRow(String rowStr) throws Exception{ //[key1:value1][key2:value2]...
		try{
			LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
			Pattern pattern = Pattern.compile("(\\[[^\\]]+\\])");
			Matcher matcher = pattern.matcher(rowStr);
			while (matcher.find())
	        {
				String groupStr = matcher.group(1).substring(1, matcher.group(1).length()-1); //eliminate [ and ]	
				// split drops trailing empty parts, so [a:] yields one part and a value containing
				// a colon yields three; both are rejected.
				String[] keyValue = groupStr.split(":");
				if(keyValue.length != 2)
					throw new Exception("wrong key value pair [key:value]: " + groupStr);
				row.put(keyValue[0],keyValue[1]);
	        }
			// A string without any bracket group is an error rather than an empty row.
			if(row.size() == 0)
					throw new Exception("no items to append: " + rowStr);
			else
				this.table.appendRow(row);	
		}catch(Exception ex){
    		throw new Exception("UserList.appendRow: " + this.getName()  + "\n" + ex.getMessage());
    	}    	
	}
	
	public void randomize(){
		this.table.randomize();
	}	
	
	public void randomizeNoConsecutives(int count, String field) throws Exception{
		this.table.randomizeNoConsecutives(count,field);
	}

	public void saveList(String path) throws Exception {
    	table.save(path);
    }
	
	public void add(BaseControl baseControl) {
		pages.add(baseControl);
	}		
	
	boolean hasInitialized = false;
	
	/**
	 * Descends through nested lists to the leaf control being shown; pageIndex must be in range.
	 */
	public BaseControl getCurPage() throws Exception{
		if(pages.get(pageIndex).controlType == ControlType.LIST)
			return ((UserList) pages.get(pageIndex)).getCurPage();
		else
			return pages.get(pageIndex);
	}	
	
	/**
	 * Goes through next(i), so the current sub-trial is saved before moving. An unknown name
	 * leaves the position unchanged, and only the first matching page is used.
	 */
	public void jumpTo(String targetObject) throws Exception{
			for(int i = 0; i < pages.size(); i++)
				if(pages.get(i).getName().equals(targetObject)){
					next(i);
					break;
				}		
	}
	
	/**
	 * The jump is only armed here. The next call to next() moves past the last page without saving
	 * a sub-trial or stepping a sub-list, and incTrial then ends the trial.
	 */
	public void jumpToEndTrial() throws Exception{	
		// move to the last page; the following next() call ends the trial
		pageIndex = pages.size() - 1;
		endTrialDueToJump = true;
	}
	
	public BaseControl getPageByName(String name) {			
		for(BaseControl page : pages){
			if(page.name.equals(name))
				return page;
		}
		return null;
	}
	
	/**
	 * Searches only pages placed directly in this list, not those inside sub-lists; the first
	 * match wins.
	 */
	public BaseControl getControlByName(String name) throws Exception {			
		for(BaseControl bc : pages){
			if(bc.controlType == ControlType.PAGE){
				BaseControl control = ((Page) bc).getControlByName(name);
	        	if(control != null)
	        		return control;
			}				
		}
		return null;
	}		
	
	
	// option pages are shown only when the current trial index of the selected list is one of the listed indexes
	public void setOptionPages(Hashtable<String, OptionPageRec> optionPages){
		this.optionPages = optionPages;
	}
	
	/**
	 * Each bracket holds page, parentBack, (indexes), e.g. [fix, -1, (0, 2)] gives page fix,
	 * parentBack -1 and trial indexes {0, 2}. Non-numeric parts raise NumberFormatException, which
	 * is wrapped. A page named twice keeps the later record. Parsing starts from a new table, so
	 * after a failure only the records read before it remain.
	 */
	public void setOptionPages(String s) throws Exception{
		try{
			optionPages = new Hashtable<String, OptionPageRec>();                   
		    Pattern bracketPattern = Pattern.compile("\\[\\s*(.*?)\\s*\\]");
		    Matcher bracketMatcher = bracketPattern.matcher(s);		    
		    while (bracketMatcher.find()) {
		    	//page, parentBack, (trial indexes)
		    	Pattern pairPattern = Pattern.compile("(.*?)\\s*,\\s*(.*?)\\s*,\\s*\\(\\s*(.*?)\\s*\\)");
		    	Matcher pairMatcher = pairPattern.matcher(bracketMatcher.group(1)); 	
		    	while (pairMatcher.find()) {
		    		OptionPageRec opr = new OptionPageRec();
		    		opr.pageName = pairMatcher.group(1);
		    		opr.parentBack = Integer.valueOf(pairMatcher.group(2));
		    		String[] items = pairMatcher.group(3).split(",");
		    		opr.trialIndexes = new int[items.length];
		    		for(int i = 0; i < items.length; i++)
		    			opr.trialIndexes[i] = Integer.valueOf(items[i].trim());   		    		
		    		optionPages.put(opr.pageName, opr);	
		    	}
		    }
		}catch(Exception ex){
			throw new Exception("SetOptionPage:" + "\n" + ex.getMessage());
		}    	    
	}
	
	/**
	 * One option-page rule: the page is shown only when the list chosen by parentBack is at one of
	 * trialIndexes, counted from zero.
	 */
	public class OptionPageRec{
		public String pageName;
		public int parentBack;
		public int[] trialIndexes;
		
		public OptionPageRec(){}
		public OptionPageRec(String pageName, int parentBack, int[] trialIndexes){
			this.pageName = pageName;
			this.parentBack = parentBack;
			this.trialIndexes = trialIndexes;
		}
	}
	Hashtable <String, OptionPageRec> optionPages;
		
	/**
	 * Pages without a rule always pass. A parentBack of 0 or more tests this list, and each step
	 * below 0 moves one list outward, so -2 tests the grandparent; running out of parents throws.
	 */
	public boolean checkOptionPages(Page page) throws Exception{
		try{
			if(optionPages != null && optionPages.containsKey(page.getName())){
				OptionPageRec opr = optionPages.get(page.getName());  
				
				UserList cParent = this;
				int i = opr.parentBack;
				// negative parentBack walks up the outer lists
				while(true){
					// With parentBack -1, the first pass makes cParent the parent and i 0, and the
					// second pass tests the parent's trial index.
					if(i >= 0){
						UserList prevParent = cParent;
						if(prevParent == null)
							throw new Exception("No outer list with index: " + String.valueOf(opr.parentBack));
						return Arrays.stream(opr.trialIndexes).anyMatch(x -> x == prevParent.getCurTrialIndex());
					}
					if (cParent == null)
						throw new Exception("No outer list with index: " + String.valueOf(opr.parentBack));
					cParent = cParent.getParent();
					i++;
				}
			}
			else
				return true;
		}catch(Exception ex){
    		throw new Exception("checkOptionPage:" + "\n" + page.getName() + "\n" + ex.getMessage());
    	}			
	}

	/**
	 * Set by endList so that the list finishes the next time incTrial runs, even if rows remain.
	 */
	boolean waitingForEnding = false;
	
	public void endList(){
		waitingForEnding = true;
	}
	
	boolean endTrialDueToJump = false;
	public boolean next() throws Exception{
		return next(-1);
	}
	
	/**
	 * A newIndex of -1 means the following page; any other value is the page to go to after the
	 * sub-trial is saved.
	 */
	public boolean next(int newIndex) throws Exception{
		// The first call after construction or after finishing restarts the list instead of
		// moving.
		if(hasInitialized){		
			if(endTrialDueToJump)
		    {
				endTrialDueToJump = false;
				pageIndex++;
		    }
		    else{			    
				// An active sub-list takes the step until it finishes; only then does this list
				// move on.
				if(pages.get(pageIndex).controlType == ControlType.LIST && ((UserList) pages.get(pageIndex)).next())
					return true;
				saveSubTrial();
				if(newIndex == -1)
					pageIndex++;
				else
					pageIndex = newIndex;
		    }
		}
		else
			resetList();
		
		// incTrial resets pageIndex to 0, so a new trial starts from the first page.
		if(pageIndex >= pages.size()){
			incTrial();
			if(finished)
				return false;
		}	
		
		// A sub-list entered here is started with next(0), which restarts it when it is not
		// initialized.
		if(pages.get(pageIndex).controlType == ControlType.LIST)
			((UserList) pages.get(pageIndex)).next(0);		
						
		// Pages that fail their option rule are skipped one by one, possibly into the next trial.
		// A sub-list reached while skipping is started and ends the search.
		if(getCurPage().controlType == ControlType.PAGE){						
			while(true){
				if(checkOptionPages((Page) getCurPage())){
					getCurPage().setIsInit(false);
					break;
				}
				else{
					pageIndex++;
					if(pageIndex >= pages.size()){
						incTrial();
						if(finished)
							return false;
					}	
					if(pages.get(pageIndex).controlType == ControlType.LIST){
						((UserList) pages.get(pageIndex)).next(0);					
						break;
					}
				}				
			}					
		}
		else{
			getCurPage().setIsInit(false);
		}
		return true;
	}
	
	public void prev() throws Exception{
		prev(-1);
	}
	
	/**
	 * Moves only within the current trial and is clamped at page 0; it never changes trialIndex.
	 */
	public void prev(int newIndex) throws Exception{
		if(newIndex == -1)
			pageIndex--;
		else
			pageIndex = newIndex;		
		if(pageIndex < 0)
			pageIndex = 0;		
		getCurPage().setIsInit(false);		    	
	}	
	
	/**
	 * True when any page is a nested list; this decides whether results are written by
	 * saveSubTrial or by incTrial.
	 */
	public boolean hashSubList() {
		for(int i = 0; i < pages.size(); i++){
			BaseControl cur = pages.get(i);
			if(cur.controlType == ControlType.LIST)
				return true;
		}
		return false;
	}	
	
	/**
	 * Records one result row per page left in a list that contains sub-lists. Rows are keyed by
	 * this.name rather than the full name and carry an empty status. Example: inside the outer
	 * list main at trialIndex 2, parentTrialItems gets main.index=3, and the loop adds every
	 * further ancestor the same way.
	 */
	public void saveSubTrial() throws Exception {	 
		//we want to save results only in the scenario where a list contains also a subList.
		boolean hashList = false;	    	   
    	for(int i = 0; i < pages.size(); i++){
    		BaseControl cur = pages.get(i);
    		if(cur.controlType == ControlType.LIST){
    			hashList = true;
    			break;
    		}
    	}  
		if(hashList == true && (pages.get(pageIndex).controlType != ControlType.LIST)){
			BaseControl curParent = parent;				
			Hashtable<String, String> parentTrialItems = new Hashtable<String, String>();
			//loop over all parents; each parent's index (inc 1) is stored together with the trial items
			while (true) {
	            if(curParent != null){
	            	parentTrialItems.put(curParent.name + ".index", Integer.toString(((UserList)(curParent)).trialIndex + 1));
	            	curParent = ((UserList) (curParent)).parent;	            	
	            }
	            else
	            	break;	        
	        }
			experiment.results.storeParentTrialItems(parentTrialItems);
			experiment.results.storeTrialItems(this.name, this.getCurTrialItems());	
			experiment.results.storeTrialItem(this.name + ".index", trialIndex + 1);
			experiment.results.addTrial("");		
		}
	}
	
	/**
	 * Stores the finished row only for lists without sub-lists, keyed by full name and carrying
	 * listStatus, then advances trialIndex. On the last row, or after endList, it marks the list
	 * finished and uninitialized so that the next next() restarts it. Example: with 3 rows,
	 * finishing trialIndex 2 stores index 3 and sets finished.
	 */
	public void incTrial() throws Exception {  		
		try{
			//results are stored here only for lists without a sub-list
			if(!hashSubList()){
				BaseControl curParent = parent;				
				Hashtable<String, String> parentTrialItems = new Hashtable<String, String>();
				//loop over all parents; each parent's index (inc 1) is stored together with the trial items
				while (true) {
		            if(curParent != null){
		            	parentTrialItems.put(curParent.name + ".index", Integer.toString(((UserList)(curParent)).trialIndex + 1));
		            	curParent = ((UserList) (curParent)).parent;	            	
		            }
		            else
		            	break;	        
		        }
				experiment.results.storeParentTrialItems(parentTrialItems);
				experiment.results.storeTrialItems(this.getFullName(), this.getCurTrialItems());	
				experiment.results.storeTrialItem(this.getFullName() + ".index", trialIndex + 1);
				experiment.results.addTrial(listStatus);		
			}
			
			
			trialIndex++;
			if(waitingForEnding || (trialIndex >= table.size())){
				finished = true;  	
	    		hasInitialized = false;	 
	    		waitingForEnding = false;
	    	}
			pageIndex = 0;		
		}catch(Exception ex){
    		throw new Exception("UserList: " + this.getName() + "\n" + ex.getMessage());
    	}
	}	
	
	/**
	 * Needs listParent set and a non-empty table. The file name is stored with the results under
	 * fullName.fileName.
	 */
	public void resetList() throws Exception{    	
		finished = false;  
		pageIndex = 0;
		trialIndex = 0;
		waitingForEnding = false;
		hasInitialized = true;
		endTrialDueToJump = false;
		listParent.initFunc();
		if(getTrialCount() == 0)
			throw new Exception("UserList: " + name + "\nNo file loaded.");
		experiment.results.storeTrialItem(this.getFullName() + ".fileName", this.fileName);
    }	

}
