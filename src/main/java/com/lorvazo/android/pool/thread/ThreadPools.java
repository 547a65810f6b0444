package com.lorvazo.android.pool.thread;

import com.lorvazo.android.connection.NoDatabaseOperationTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pools by name. The "common" pool (up to 4 threads) always exists. Threads are daemons
 * named after their pool.
 */
public class ThreadPools {
	private static final ThreadPools instance = new ThreadPools();
	private final Map<String, ThreadPoolExecutor> pools = new ConcurrentHashMap<String, ThreadPoolExecutor>();

	private ThreadPools() {
		createPool("common", 0, 4, 60 * 1000);
	}

	public static ThreadPools getInstance() {
		return instance;
	}

	/** size threads that stay alive. */
	public void createPool(String name, int size) {
		createPool(name, size, size, 0);
	}

	/**
	 * Starts up to max threads as tasks come and queues the rest. If min < max, idle threads end
	 * after keepAliveMillis, down to none. Does nothing if the name is taken.
	 */
	public synchronized void createPool(final String name, int min, int max, long keepAliveMillis) {
		if (pools.containsKey(name)) {
			return;
		}
		ThreadPoolExecutor pool = new ThreadPoolExecutor(max, max, keepAliveMillis,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
					Thread t = new Thread(r, name);
					t.setDaemon(true);
					return t;
				});
		pool.allowCoreThreadTimeOut(min < max && keepAliveMillis > 0);
		pools.put(name, pool);
	}

	/** Returns false, dropping the task, if there is no such pool or it is shut down. */
	public boolean addTask(String name, NoDatabaseOperationTask task) {
		ThreadPoolExecutor pool = pools.get(name);
		try {
			if (pool != null) {
				pool.execute(task);
				return true;
			}
		} catch (RejectedExecutionException e) {
		}
		System.out.println("no pool " + name + " for task " + task.name());
		return false;
	}

	/** Running and queued tasks still finish; the name can be used again at once. */
	public void destoryPool(String name) {
		ThreadPoolExecutor pool = pools.remove(name);
		if (pool != null) {
			pool.shutdown();
		}
	}
}
