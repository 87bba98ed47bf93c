/*
 * Minimal listener: addPage keeps the page in a public field, execute does nothing and count
 * always returns 0.
 */
package cyvavo.engine.graphics.vsynclistener;

import cyvavo.engine.controls.Page;

public class VSyncListener implements IVSyncListener {

	public Page page;
	
	@Override
	public void addPage(Page page) {
		this.page = page;
	}

	@Override
	public void execute() throws Exception {
	}

	@Override
	public int count() {
		return 0;
	}
	
}
