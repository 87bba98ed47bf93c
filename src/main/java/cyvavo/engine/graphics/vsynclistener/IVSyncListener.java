/*
 * A page is attached with addPage, then execute runs the work, which may throw.
 */
package cyvavo.engine.graphics.vsynclistener;

import cyvavo.engine.controls.Page;

public interface IVSyncListener {
	
	public void addPage(Page page);

	public void execute() throws Exception;

	public int count();
}
