package cyvavo.engine.graphics.vsynclistener;

import cyvavo.engine.controls.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-shot queue of listeners. Each listener runs once on the next executeAll.
 */
public class VSyncListenerInitiator {

	List<IVSyncListener> listeners;
	
	public VSyncListenerInitiator(){
		listeners = new ArrayList<IVSyncListener>();
	}
	
	/**
	 * The page is attached before the listener is queued.
	 */
	public void add(Page page, IVSyncListener listener) {
		listener.addPage(page);
		this.listeners.add(listener);
	}

	/**
	 * The queue is cleared only after every listener has run. If one throws, the whole queue
	 * stays, and earlier listeners run again on the next call.
	 */
	public void executeAll() throws Exception {
		for (IVSyncListener listener : listeners) {
			listener.execute();
		}
		listeners.clear();
	}
	
	public int count(){
		return listeners.size();
	}
	
	
}
