/*
 * Provides two independent cross-process locks, each an exclusive FileLock on its own file in the
 * directory from BrabetixStore.getBrabetixDir. acquireLock blocks until the lock is granted, while
 * tryAcquireLock returns at once. Files and channels are created lazily and kept in static fields,
 * and each release method frees its lock and closes and clears its channel, so the next acquire
 * reopens it. All four methods synchronize on the class, so while acquireLock waits, the other
 * three wait too.
 */
package app.util2;

import app.analytics.AnalyticsContext;
import app.brabetix.BrabetixStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class ProcessLock {
	public static FileChannel lockChannel = null;
	public static FileLock lockHandle = null;
	public static File lockFile = null;


	/**
	 * 拿锁是堵塞的，直到拿到锁
	 */
	public synchronized static void acquireLock() {
		LogUtils.logEntry();
		// The File is built once and kept across releases; only the handle and the channel are
		// cleared.
		if (lockFile == null) {
			lockFile = new File(BrabetixStore.getBrabetixDir(
					AnalyticsContext.getContext()) + File.separator + "9983c160aa044115");
		}

		if (!lockFile.exists()) {
			try {
				lockFile.createNewFile();
			} catch (Exception e) {
				// A failure to create the file or open the channel returns with no lock taken and
				// lockHandle not set, and the caller is not told.
				return;
			}
		}
		if (lockChannel == null) {
			try {
				lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
			} catch (Exception e) {
				return;
			}
		}
		try {
			// Blocks until no other process holds the lock; if this JVM already holds it on the
			// channel, lock() throws OverlappingFileLockException, which is swallowed, so each
			// acquire must be paired with releaseLock.
			lockHandle = lockChannel.lock();
		} catch (Throwable e) {
		}
	}

	public static FileChannel tryLockChannel = null;
	public static FileLock tryLockHandle = null;
	public static File tryLockFile = null;

	/**
	 * 如果没拿到锁，就不抢占这个锁
	 */
	public synchronized static boolean tryAcquireLock() {
		LogUtils.logEntry();
		if (tryLockFile == null) {
			tryLockFile = new File(BrabetixStore.getBrabetixDir(
					AnalyticsContext.getContext()) + File.separator + "a325712a39bd320a");
		}
		if (!tryLockFile.exists()) {
			try {
				tryLockFile.createNewFile();
			} catch (Exception e) {
				return false;
			}
		}

		if (tryLockChannel == null) {
			try {
				tryLockChannel = new RandomAccessFile(tryLockFile, "rw").getChannel();
			} catch (Exception e) {
				return false;
			}
		}
		try {
			// tryLock returns null when another process holds the lock, giving false without
			// waiting; an overlapping hold inside this JVM throws and also gives false.
			FileLock fileLock = tryLockChannel.tryLock();
			if (fileLock == null) {
				return false;
			}
			tryLockHandle = fileLock;
			return true;
		} catch (Throwable e) {
		}

		return false;


	}

	/**
	 * Releases the lock before closing the channel, and nulls each field even if release or close
	 * throws, so a later tryAcquireLock opens a fresh channel.
	 */
	public synchronized static void releaseTryLock() {
		LogUtils.logEntry();
		if (tryLockHandle != null) {
			try {
				tryLockHandle.release();
			} catch (Exception e) {
			} finally {
				tryLockHandle = null;
			}
		}
		if (tryLockChannel != null) {
			try {
				tryLockChannel.close();
			} catch (Exception e) {
			} finally {
				tryLockChannel = null;
			}
		}


	}

	/**
	 * Same order and reset as releaseTryLock, for the blocking lock.
	 */
	public synchronized static void releaseLock() {
		LogUtils.logEntry();
		if (lockHandle != null) {
			try {
				lockHandle.release();
			} catch (Exception e) {
			} finally {
				lockHandle = null;
			}
		}
		if (lockChannel != null) {
			try {
				lockChannel.close();
			} catch (Exception e) {
			} finally {
				lockChannel = null;
			}
		}
	}

}
