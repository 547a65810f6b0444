package com.lorvazo.android.pool.thread;

/** What a task hands back; the tasks in BaseConnection return null. */
public class ExecuteResult {
	public final boolean success;
	public final Object value;

	public ExecuteResult(boolean success, Object value) {
		this.success = success;
		this.value = value;
	}
}
