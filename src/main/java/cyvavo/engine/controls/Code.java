/*
 * Page that runs code instead of showing anything. init times a single call to load on the page
 * set through setPageParent and marks the page ENDED at once, so the per-frame hooks stay empty.
 * The other methods give that code access to the experiment: they forward trial-item lookups to
 * the parent list, store trial items and results through experiment.results, keep per-page user
 * data and steer the flow by jumps.
 */
package cyvavo.engine.controls;

import cyvavo.engine.Events;
import cyvavo.engine.ExperimentBuild;
import cyvavo.engine.Timing;

public class Code extends Page {
    
	ExperimentBuild experiment;
	
    /**
     * Page whose load is run by init, so setPageParent must be called before init.
     */
    protected Code pageParent;

    public Code(String name, ExperimentBuild parent, UserList parentList) {
        super(name, parent, parentList, BaseControl.ControlType.CODE);
        experiment = parent;
        this.parent = parentList;
        events = parent.events;
    }
    
    public UserList getParent() {
		return parent;
	}

    public Events getEvents() {
        return events;
    }
    
    public void setMouseDownEnabled(boolean enabled) {
    	Events.setMouseDownEnabled(enabled);
	}
    
    public Status getStatus() {
        return status;
    }

	public void load() throws Exception {
	}
    
    @Override
    public void frameFunc() throws Exception {
	}    

	@Override
	public void finishFunc() throws Exception {
	}    

    @Override
    public void checkResponse() throws Exception {
	}    

    @Override
    public void frame() {
		
	}
	
    public void init() throws Exception {
        try {
            // Start and onset share one timestamp, and offset and end share another, so the
            // recorded span is the time load took.
            start = Timing.getTimeStamp();
            onset = start;
            pageParent.load();
            offset = Timing.getTimeStamp();
            end = offset;
            status = Status.ENDED;
        } catch (Exception ex) {
            // An exception without a message is reported through toString, so the page name is
            // always followed by some detail.
            throw new Exception(name + ": Init\n" +
                (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
        }
    }

    public boolean getInvalidate() {
		return invalidate;
	}

    public void setInvalidate(boolean value) {
        invalidate = value;
    }
    
    public void setPageParent(Code value) {
        pageParent = value;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void saveResults() throws Exception {
        end = Timing.getTimeStamp();
		// Without a parent list the page is added on its own; inside a list it goes through
		// storePage instead.
		if (parent == null)
			experiment.results.addPage(this);
		else
			experiment.results.storePage(this);
	}

	public String getTrialItem(int iteration, String itemName) throws Exception {
		if (parent == null)
			throw new Exception("Page has no parent.");
		return parent.getTrialItem(iteration, itemName);
	}
	
	public String getCurTrialItem(String itemName) throws Exception {
		if (parent == null)
			throw new Exception("Page has no parent.");
		return parent.getCurTrialItem(itemName);
	}

	public void setCurTrialItem(String itemName, String itemValue) throws Exception {
		// Items set from inside a list are qualified by the list name, e.g. "score" in list
		// "trials" is stored as "trials.score".
		if (getParent() != null)
			itemName = getParent().getName() + "." + itemName;
		experiment.results.storeTrialItem(itemName, itemValue);
	}	
	
    public void setUserData(String itemName, String itemValue) {
    	userData.put(itemName, itemValue);
    }
    
    public String getUserData(String itemName) throws Exception {
    	// A missing key throws instead of returning null, and the message names both the page and
    	// the key.
    	if (!userData.containsKey(itemName))
    		throw new Exception("Page: " + name + "\n" + "getUserData: can`t find key" + "\n" + itemName);
    	return userData.get(itemName);
    }
    
	public void jumpTo(String page) throws Exception {
		experiment.flow.jumpTo(page);
	}

	public void jumpToEndTrial() throws Exception {
		experiment.flow.jumpToEndTrial();
	}
	
	public String getResults(String headers) {
		return experiment.results.getResults(headers);
	}

	public void quitWithoutSaving() throws Exception {
		experiment.quitWithoutSaving();
	}

}
