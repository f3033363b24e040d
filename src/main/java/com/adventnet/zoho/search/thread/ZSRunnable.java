/*
 * Adapts Runnable so subclasses implement execute, which run invokes directly.
 */
package com.adventnet.zoho.search.thread;

public abstract class ZSRunnable implements Runnable {

	@Override
	public void run() {
		execute();
	}

	public abstract void execute();
	
}
