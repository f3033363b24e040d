/*
 * Adapts Callable so subclasses implement execute; call returns its result or passes on any
 * exception it throws.
 */
package com.adventnet.zoho.search.thread;

import java.util.concurrent.Callable;

public abstract class ZSCallable implements Callable {

	@Override
	public Object call() throws Exception {
		return execute();
	}

	public abstract Object execute() throws Exception;
}
