package com.adventnet.zoho.search.taskengine.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

/**
 * <b>This class must be extended by server side projects that want to run a task
 * in a task engine.</b> Subclasses implement {@link #execute(long)}, which
 * receives the ID of the task being run.
 */
public abstract class AbstractRunnableJob implements Task {
	/**
	 * When the task is executed, this method wraps the execute method of its
	 * subclasses.
	 */
	@Override
	public void executeTask(TaskContext taskContext) {
		try {
			execute(taskContext.getTaskID());
		} catch (Exception ex) {
			// Checked exceptions from execute are wrapped because executeTask declares none; the
			// original stays available as the cause.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Stop the task. The base class does nothing.
	 */
	@Override
	public void stopTask() {
	}

	/**
	 * Receives the ID taken from the task context.
	 */
	public abstract void execute(long taskId) throws Exception;

}
