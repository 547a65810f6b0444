package com.lorvazo.android.connection;

import com.lorvazo.android.pool.thread.ExecuteResult;

/**
 * A task for ThreadPools that does not touch the database.
 */
public abstract class NoDatabaseOperationTask implements Runnable {

	public abstract String name();

	public abstract ExecuteResult execute();

	@Override
	public void run() {
		execute();
	}
}
