/*
 * Loads a native library by copying it out of the installed APK into app storage and passing the
 * file to System.load. A copy already in the private lib directory or the cache directory is
 * reused. Otherwise, older files whose names start with the mapped name are deleted, the entry for
 * the first supported ABI present is picked, and it is written with retries. loadWithFallback
 * finds an application context, tries this path, falls back to SplitInstallHelper on a link error,
 * and reports each outcome through StatisticsReporter.
 */
package nativelib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import app.bluetooth2.StringUtils2;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.Preconditions;
import com.google.android.play.core.splitinstall.SplitInstallHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class NativeLibLoader {

    public final Context context;

    public final String libName;

    /**
     * Application context obtained by reflection when AppManager has none; it is written under the
     * class lock.
     */
    public static Context appContext;

    public NativeLibLoader(Context context, String libName) {
        this.context = Preconditions.checkNotNull(context);
        // Stored as the platform file name, so "foo" becomes "libfoo.so" on Android.
        this.libName = System.mapLibraryName(Preconditions.checkNotNull(libName));
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Locks this instance, so concurrent load calls on one loader run one at a time; separate
     * loaders for the same library do not share the lock.
     */
    public final void load() {
        synchronized (this) {
            File libFile = this.extractLibrary(this.context);
            System.load(libFile.getAbsolutePath());
        }
    }

    public final File extractLibrary(Context context) {
        File target = new File(context.getDir("lib", 0), this.libName);
        // An existing file is used as is, without checking its contents or ABI.
        if (target.isFile()) {
            return target;
        } else {
            File cached = new File(context.getCacheDir(), this.libName);
            if (cached.isFile()) {
                return cached;
            } else {
                FilenameFilter filenameFilter = new FilenameFilter() {
                    @Override
                    public final boolean accept(File file, String name) {
                        return name.startsWith(NativeLibLoader.this.libName);
                    }
                };
                // Leftovers matching the name prefix in both directories are removed before
                // copying; failed deletes are ignored.
                File[] targetSiblings = target.getParentFile().listFiles(filenameFilter);
                if (targetSiblings != null) {
                    for (File file : targetSiblings) {
                        file.delete();
                    }
                }

                File[] cachedSiblings = cached.getParentFile().listFiles(filenameFilter);
                if (cachedSiblings != null) {
                    for (File file : cachedSiblings) {
                        file.delete();
                    }
                }

                ApplicationInfo applicationInfo = context.getApplicationInfo();
                File apkFile = new File(applicationInfo.sourceDir);
                ZipFile zipFile = null;
                int retry = 0;
                // Mode 1 is ZipFile.OPEN_READ; the post-increment allows five open attempts, with
                // retry running 0 to 4.
                while (zipFile == null && retry++ < 5) {
                    try {
                        zipFile = new ZipFile(apkFile, 1);
                    } catch (IOException ignored) {
                    }
                }

                if (zipFile == null) {
                    throw new IllegalStateException("Could not open APK file: " + apkFile.getAbsolutePath());
                } else {
                    try {
                        int attempt = 0;
                        while (attempt++ < 5) {
                            // A missing entry throws at once and leaves the loop; the outer
                            // finally still closes the APK.
                            ZipEntry libEntry = this.findAbiEntry(zipFile);
                            if (libEntry == null) {
                                throw new IllegalStateException("Library " + this.libName + " for supported ABIs not found in APK file");
                            }

                            InputStream inputStream = null;
                            OutputStream outputStream = null;

                            try {
                                inputStream = zipFile.getInputStream(libEntry);
                                // Creates or truncates the target, so a partial copy from a failed
                                // attempt is overwritten.
                                outputStream = new FileOutputStream(target);
                                byte[] buffer = new byte[8192];

                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                            } catch (IOException e) {
                                // after two failed attempts, extract into the cache directory instead
                                if (attempt > 2) {
                                    // Attempt numbers run 1 to 5 here; a failure on attempt 3 or
                                    // later switches the target, so after a third failure attempts
                                    // 4 and 5 write the cache file.
                                    target = cached;
                                }
                                // Skips the permission changes for a failed copy; the finally
                                // block still closes both streams, and closeQuietly accepts the
                                // nulls left when opening failed.
                                continue;
                            } finally {
                                closeQuietly(inputStream);
                                closeQuietly(outputStream);
                            }

                            // Extraction is finished
                            target.setReadable(true, false);
                            // With ownerOnly false the file becomes readable and executable by all
                            // users, while setWritable(true) applies to the owner only.
                            target.setExecutable(true, false);
                            target.setWritable(true);
                        }
                    } finally {
                        try {
                            zipFile.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Returns the cache path if the copy switched targets.
                    return target;
                }
            }
        }
    }

    public final ZipEntry findAbiEntry(ZipFile apkFile) {
        // Build.SUPPORTED_ABIS is ordered by preference, so with arm64-v8a first and libName
        // "libfoo.so", "lib/arm64-v8a/libfoo.so" is tried before any 32-bit entry.
        String[] abis = Build.SUPPORTED_ABIS;

        for (String abi : abis) {
            String entryName = StringUtils2.joinStrings("lib/", abi, "/").append(this.libName).toString();
            ZipEntry entry = apkFile.getEntry(entryName);
            if (entry != null) {
                return entry;
            }
        }

        // A null result makes extractLibrary throw IllegalStateException.
        return null;
    }

    public static boolean loadWithFallback(String libName) {
        Context context = AppManager.getInstance().getApplication();
        if (context == null) {
            synchronized (NativeLibLoader.class) {
                // A failed reflective call leaves appContext null, so a later call tries again.
                if (appContext == null) {
                    try {
                        appContext = (Context) Class.forName("android.app.ActivityThread")
                                .getDeclaredMethod("currentApplication").invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                context = appContext;
            }
        }

        if (context != null) {
            try {
                (new NativeLibLoader(context, libName)).load();
                StatisticsReporter.commitLoadResult(libName, "success_degrade");
                return true;
            } catch (UnsatisfiedLinkError linkError) {
                try {
                    SplitInstallHelper.loadLibrary(context, libName);
                    StatisticsReporter.commitLoadResult(libName, "success_split");
                    return true;
                } catch (UnsatisfiedLinkError splitError) {
                    StatisticsReporter.commitLoadResult(libName, "failed_split");
                    // Running mode 4 turns the failure into false; every other mode rethrows.
                    if (Doraemon.getRunningMode() != 4) {
                        throw splitError;
                    }

                    return false;
                }
            }
        } else {
            StatisticsReporter.commitLoadResult(libName, "no_context");
            if (Doraemon.getRunningMode() != 4) {
                throw new RuntimeException("context is null");
            }

            return false;
        }
    }
}
