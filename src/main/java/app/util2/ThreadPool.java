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
			int mNumber = threadCounter.getAndIncrement();

			String name = "utdid:" + mNumber;
			Thread localThread = new Thread(runnable, name);
			localThread.setPriority(this.priority);
			return localThread;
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

	public static ScheduledFuture schedule(Runnable command, long delayMillis) {
		ScheduledExecutorService tmp = null;
		synchronized (ThreadPool.class) {
			if (scheduler == null) {
				scheduler = Executors.newScheduledThreadPool(3, new NamedThreadFactory(Thread.MIN_PRIORITY));
			}
			tmp = scheduler;
		}

		return tmp.schedule(command, delayMillis, TimeUnit.MILLISECONDS);
	}
}
