/*
 * Runs delayed tasks on one shared scheduled executor, created on first use with three
 * lowest-priority threads named "utdid:" plus a number. getInstance separately returns a lazily
 * created singleton that holds no state of its own.
 */
package app.util2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPool {
	public static final class NamedThreadFactory implements ThreadFactory {
		public final int priority;

		public NamedThreadFactory(int priority) {
			this.priority = priority;
		}

		@Override
		public final Thread newThread(Runnable runnable) {
			// The counter is static and shared, so thread numbers stay unique across every
			// factory; the first thread is named "utdid:0".
			int number = threadCounter.getAndIncrement();

			String name = "utdid:" + number;
			Thread thread = new Thread(runnable, name);
			thread.setPriority(this.priority);
			return thread;
		}
	}

	public static ThreadPool instance;
	public static final AtomicInteger threadCounter = new AtomicInteger();

	public static ScheduledExecutorService scheduler = null;

	public static synchronized ThreadPool getInstance() {
		if (instance == null) {
			instance = new ThreadPool();
		}
		return instance;
	}

	/**
	 * Runs command once after delayMillis milliseconds; the returned future can cancel it or
	 * report its outcome.
	 */
	public static ScheduledFuture schedule(Runnable command, long delayMillis) {
		ScheduledExecutorService executor = null;
		// The executor is created under the class lock, so concurrent first calls build only one;
		// the task is scheduled outside the lock.
		synchronized (ThreadPool.class) {
			if (scheduler == null) {
				scheduler = Executors.newScheduledThreadPool(3, new NamedThreadFactory(Thread.MIN_PRIORITY));
			}
			executor = scheduler;
		}

		return executor.schedule(command, delayMillis, TimeUnit.MILLISECONDS);
	}
}
