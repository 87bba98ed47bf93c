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
	 * The queue is cleared after the listeners have run, also when one throws, so none runs again
	 * on the next call.
	 */
	public void executeAll() throws Exception {
		try {
			for (IVSyncListener listener : listeners) {
				listener.execute();
			}
		} finally {
			listeners.clear();
		}
	}
	
	public int count(){
		return listeners.size();
	}
	
	
}
