/*
 * Races connection attempts to route-scheduler URIs and hands the first one that succeeds to a
 * single outside callback. connect() checks the configuration, then either builds one connection
 * serially or queues a ConnectionBuildTask over every URI. Each LwpConnection2 reports back through the
 * shared BuildCallback. The first onStart or onAuthed marks the build completed, moves the outside
 * callback onto the winning connection and closes the rest. Failures drop connections from
 * pendingConnections and mark their URIs failed, and the outside callback hears onError or
 * onClosed only when the list is empty and nothing is building.
 */
package com.selrovel.protocol.android.lwp;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.sync.AuthService;
import app.sync.RequestHeaderProvider;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.lwp.support.HeaderProvider;
import app.lifecycle.Lifecycle;
import app.logging.LwpLog;
import app.net.Message2;
import netmonitor.NetworkType;
import app.report.TraceHelper;
import connection.ResolverConfig;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import app.headers.ServerTime;
import app.lwp.transport.ConnectionType;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConnectionBuilder implements Lifecycle {

	public static final int[] STATE_CODES = {2, 3, 4, 5, 6, 7, 8, 9};
	/**
	 * Assigned 8 in the static block and used as the initial capacity of pendingConnections in
	 * connect().
	 */
	public static final int MAX_URI_COUNT;
	public final Context context;
	public ResolverConfig resolverConfig;
	public RouteScheduler routeScheduler;
	public HeaderProvider headerProvider;
	public TaskExecutor taskExecutor;
	public TaskExecutor backupExecutor;
	public final BuildCallback buildCallback;
	public LwpConnection2.ConnectionListener callback;
	public final ConnectionStats stats;
	/**
	 * Protocol code fixed at construction; connect() refuses every value except 40961, 40968 and
	 * 40996.
	 */
	public final int type;
	public PendingIntent heartbeatIntent;
	public PendingIntent reconnectIntent;
	public boolean pushEnabled;
	public boolean quicEnabled;
	public boolean keepAliveEnabled;
	public boolean isMaster;
	public boolean serialBuild;
	public boolean isQuic;
	/**
	 * Read without the lock in connect() and buildSerially(), and read under the builder's monitor
	 * by the failure handlers, which report the final outcome only once this is false.
	 */
	public volatile boolean building;
	/**
	 * Connections still in the race; an entry leaves on failure, on winning, or when the losers
	 * are closed.
	 */
	public ArrayList pendingConnections;
	/**
	 * Set by the first onStop so the outside onStop fires once per build; cleanup() resets it.
	 */
	public volatile boolean started;
	/**
	 * Ensures exactly one outcome (win or final failure) is reported per build; set to false when
	 * a build begins.
	 */
	public volatile boolean completed;
	/**
	 * Last failed connection and its cause, recorded by onClosed/onError and cleared by cleanup().
	 */
	public Connection failedConnection;
	public Throwable failedCause;
	public ConnectionBuildTask connectTask;
	/**
	 * Both counters are only reset to zero by cleanup() in this class.
	 */
	public int attempts;
	public int failCount;
	public Lifecycle.LogTag logTag;

	public ConnectionBuilder(int protocol) {
		this(null, protocol);
	}

	public ConnectionBuilder(Context context, int protocol) {

	    this.pushEnabled = false;
	    this.quicEnabled = false;
	    this.keepAliveEnabled = false;
	    this.isMaster = false;
	    this.serialBuild = false;
	    this.isQuic = false;
	    this.building = false;
	    this.started = false;
	    this.completed = false;

		this.connectTask = null;
		this.context = context;
		this.type = protocol;

		// Only 40961 and 40996 turn on push, QUIC and keep-alive; 40961 makes a master and 40996 a
		// QUIC builder, and any other code leaves every flag false, so typeName() gives "slaver".
		if(protocol == 40961 || protocol == 40996) {
			this.pushEnabled = true;
			this.quicEnabled = true;
			this.keepAliveEnabled = true;
			if(protocol == 40961)
				this.isMaster = true;
			else
				this.isQuic = true;
		}

		this.buildCallback = new BuildCallback();
		this.stats = new ConnectionStats(protocol);
	}

	public static final class ConnectorConfig {
		public final String protocol;
		public int failures;

		public ConnectorConfig(int type) {
			this.failures = 0;
			// 40996 maps to "quic" and every other code to "tcp"; the string picks the failure
			// threshold and suffixes the preference key.
			this.protocol = (type==40996) ? "quic" : "tcp";
		}

		// Retreats after too many failures, and keeps retreating for 15 minutes after the last retreat.
		public final boolean shouldRetreat() {
			// Threshold is 8 for "quic" and 6 for "tcp"; e.g. a tcp config with failures 6
			// retreats and stores the current server time under "retreat_time_tcp".
			boolean retreat = failures >= ("quic".equals(protocol) ? 8 : 6);
			if(retreat) {
				String prefKey = StringUtils2.concatenate("retreat_time", "_", protocol);
				long now = ServerTime.now();
				DeviceInfo.savePref(prefKey, String.valueOf(now));
			} else {
				String prefKey = StringUtils2.concatenate("retreat_time", "_", protocol);
				long lastRetreatTime = 0L;
				try {
					lastRetreatTime = Long.valueOf(DeviceInfo.getPref(prefKey, "0"));
				} catch(Exception ignored) {

				}

				// An unparsable or missing preference yields 0 and no window; otherwise the window
				// is 15*60*1000 = 900000 ms, so a stamp taken 10 minutes ago still forces a
				// retreat with zero failures.
				if(lastRetreatTime > 0)
					if(ServerTime.now() - lastRetreatTime < 15 * 60 * 1000)
						retreat = true;
			}

			LwpLog.logInfoFormatted("[builder] conn [%s] retreated %b ", protocol, retreat);
			return retreat;
		}
	}

	public static final class FailurePolicy {

		public static boolean isRetryable(Throwable cause, boolean lenient) {
			// Lenient mode counts only timeouts and unreachable routes as retryable.
			if(lenient) {
				return cause instanceof Connection.ConnectTimeoutException
					   || (cause instanceof ConnectException && cause.getMessage().contains("Connection timed out"))
					   || cause instanceof NoRouteToHostException;
			} else {
				// Strict mode treats everything as retryable except a "Network is unreachable"
				// message while the device reports no network; a null cause or null message counts
				// as retryable.
				return (cause==null || cause.getMessage()==null || !cause.getMessage().contains("Network is unreachable"))
				|| DeviceInfo.isNetworkConnected(null);
			}
		}
	}

	static {
		MAX_URI_COUNT = 8;
	}

	@Override
	public final Lifecycle.LogTag getLogTag() {
		if(logTag == null) {
			// Built once and cached, combining type and identity hash, e.g. type 40961 gives a tag
			// like "[40961-<hash>] ".
			final int hashCode = hashCode();
			logTag = new Lifecycle.LogTag("[" + this.type + "-" + hashCode + "] ");
		}
		return logTag;
	}

	public final synchronized boolean hasPending() {
		// True while a build runs or any connection is still pending.
		return building || (pendingConnections != null && !pendingConnections.isEmpty());
	}

	public final void buildSerially() {
		if(routeScheduler == null) {
			return;
		}

		// Refuses to overlap a running build; otherwise resets state left by the previous build
		// first.
		if(building) {
			LwpLog.logInfo(getLogTag(), "[builder] Connection build serially is running");
			return;
		} else
			cleanupLocked();

		building = true;
		completed = false;
		startBuildTimer();
		if(pendingConnections == null)
			pendingConnections = new ArrayList(1);
		// A connection without a transport is never added, so nothing waits on it.
		LwpConnection2 builder1 = this.createConnection();
		if(builder1.transport != null) {
			builder1.addListener(buildCallback);

			ConnectionType connectionType = isMaster ? ConnectionType.MASTER : (isQuic ? ConnectionType.QUIC : ConnectionType.SLAVER);
			// The connection is tracked and connect(uri) is issued only for a non-null URI.
			URI uri = routeScheduler.selectUri(connectionType);

			if(uri != null) {
				pendingConnections.add(builder1);
				builder1.connect(uri);
			}

			LwpLog.logInfoFormatted(getLogTag(), "[builder] %s build to %s serially", typeName(), builder1.transport.toString());
			// Cleared right after connect is issued so the failure handlers can report the final
			// outcome once this lone connection leaves pendingConnections.
			building = false;
		} else {
			LwpLog.logInfoFormatted(getLogTag(), "[builder] %s connection invalid", typeName());
			building = false;
		}
	}

	/**
	 * Master and QUIC connections receive the context, heartbeat and reconnect intents (QUIC also
	 * passes a trailing true); slaver connections get null for those three.
	 */
	public final LwpConnection2 createConnection() {
		LwpConnection2 connection;
		if(isMaster) {
			connection = new LwpConnection2(taskExecutor, headerProvider,
					type, pushEnabled, quicEnabled, keepAliveEnabled,
					context, heartbeatIntent, resolverConfig, backupExecutor, reconnectIntent);
		} else if(isQuic) { // quic
			connection = new LwpConnection2(taskExecutor, headerProvider,
					type, pushEnabled, quicEnabled, keepAliveEnabled,
					context, heartbeatIntent, resolverConfig, backupExecutor, reconnectIntent, true);
		} else { // slaver
			connection = new LwpConnection2(taskExecutor, headerProvider,
					type, pushEnabled, quicEnabled, keepAliveEnabled,
					null, null, resolverConfig, backupExecutor, null);
		}
		return connection;
	}

	public final String typeName() {
		return isMaster ? "master" : (isQuic ? "quic" : "slaver");
	}

	public final void cleanupLocked() {
		synchronized(this) {
			cleanup(false);
		}
	}

	public final void startBuildTimer() {
		if(stats == null) {
			return;
		}
		// With no network the stats stop reporting; nothing in this class turns reportEnabled back
		// on.
		NetworkType networkType = DeviceInfo.resolveNetworkStateFor(null, true, true).state;
		if(networkType == null || networkType == NetworkType.NONE) {
			stats.reportEnabled = false;
		}

		synchronized(stats) {
			// Written under the stats lock, the same lock stopBuildTimer uses for endTime.
			stats.buildTimer.startTime = SystemClock.elapsedRealtime();
		}
	}

	public final void connect() {
		// Rejects unknown types, a master or QUIC builder without a context, and any missing
		// collaborator; an invalid setup only logs a warning.
		if((type != 40961 && type != 40968 && type != 40996)
				||  (isMaster || isQuic) && (context == null)
				|| taskExecutor == null || backupExecutor == null || routeScheduler == null || resolverConfig == null || headerProvider == null) {
			LwpLog.logWarnFormatted(getLogTag(), "[builder] Connect to %s but param invalid", typeName());
			return;
		}

		if(serialBuild) {
			buildSerially();
			return;
		}

		if(routeScheduler == null)
			return;

		ConnectionType connType = isMaster ? ConnectionType.MASTER : (isQuic ? ConnectionType.QUIC : ConnectionType.SLAVER);
		List<URI> allUris = routeScheduler.getUris(connType);
		if(allUris != null  && !allUris.isEmpty()) {
			// build connections
			synchronized(this) {
				// Cancels any earlier ConnectionBuildTask and resets flags and counters before a new
				// build; the earlier build's connections are detached and closed, and the list is
				// replaced below.
				cleanup(false);
				closePendingConnections();
			}

			if(taskExecutor == null)
				return;

			if(building) {
				LwpLog.logInfo(getLogTag(), "[builder] Connection build is running");
				return;
			}

			// create build task
			LwpLog.logInfoFormatted(getLogTag(), "[builder] %s build task start with uris %d", typeName(), allUris.size());

			startBuildTimer();

			final long startTime = SystemClock.elapsedRealtime();
			// A fresh list replaces the previous build's; the ConnectionBuildTask receives this builder,
			// the start time and all URIs.
			pendingConnections = new ArrayList<>(MAX_URI_COUNT);
			connectTask = new ConnectionBuildTask(this, startTime, allUris);
			// Set before the task is submitted so failures arriving during the build cannot report
			// a final outcome early.
			building = true;
			completed = false;
			taskExecutor.execute(connectTask);

		} else {
			LwpLog.logInfoFormatted(getLogTag(), "[builder] No uris for connection %s", typeName());
		}
	}

	/**
	 * Resets per-build state and cancels the ConnectionBuildTask through taskExecutor; only with
	 * cleanConnections true is the pending list emptied.
	 */
	public final synchronized void cleanup(boolean cleanConnections) {
		building = false;
		attempts = 0;
		failCount = 0;
		started = false;
		if(connectTask != null) {
			taskExecutor.cancel(connectTask);
			connectTask = null;
		}
		failedConnection = null;
		failedCause = null;
		if(cleanConnections && !(pendingConnections.isEmpty())) {
			pendingConnections.clear();
		}
	}

	/**
	 * Closes every pending connection and empties the list; callers hold this builder's lock. Our
	 * callback is removed before each close, so those close events do not re-enter the failure
	 * handling.
	 */
	private void closePendingConnections() {
		if(pendingConnections != null && !pendingConnections.isEmpty()) {
			Iterator<LwpConnection2> iterator = pendingConnections.iterator();
			while(iterator.hasNext()) {
				LwpConnection2 connection = iterator.next();
				if(connection == null) {
					continue;
				}
				connection.removeListener(buildCallback);
				connection.transport.close(Connection.dieError);
			}
			pendingConnections.clear();
		}
	}

	public static void stopBuildTimer(ConnectionBuilder builder) {
		ConnectionStats stats = builder.stats;
		if(stats != null) {
			synchronized(stats) {
				// The first stop wins; later calls keep the recorded endTime.
				if(stats.buildTimer.endTime == 0L) {
					stats.buildTimer.endTime = SystemClock.elapsedRealtime();
				}
			}
		}
	}

	/**
	 * Static counterpart used by BuildCallback so cleanup runs under the outer builder's monitor.
	 */
	public static void cleanupLocked(ConnectionBuilder builder) {
		synchronized(builder) {
			builder.cleanup(false);
		}
	}

	/**
	 * One instance is attached to every pending connection and turns per-connection events into a
	 * single builder-level outcome for callback.
	 */
	public final class BuildCallback extends LwpConnection2.ConnectionListener {

		@Override
		public void onConnected(LwpConnection2 connection) {
			RequestHeaderProvider provider = (RequestHeaderProvider)resolverConfig;
			provider.getClass();
			TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token require", "auth");
			AuthService.Holder.instance.getClass();
			AuthService.ensureInit();
			throw null;
		}

		@Override
		public void onConnecting(LwpConnection2 connection) {
			try {
				    // A local copy keeps the null check and the call on the same reference.
				    LwpConnection2.ConnectionListener callback1 = callback;
				    if (callback1 != null) {
				       callback1.onConnecting(connection);
				    }
			} catch (Exception e) {
				    LwpLog.logWarnWithTag(getLogTag(), "[builder] Heartbeat exp");
			}
		}

		@Override
		public void onClosed(LwpConnection2 connection) {
			LwpLog.logWarnFormatted(getLogTag(), "[builder] account token invalid %s", connection.transport.toString());
			RequestHeaderProvider provider = (RequestHeaderProvider)resolverConfig;
			provider.getClass();
			TraceHelper.traceInfo("[TAG] Auth login", "[Auth] token invalid", "auth");

			AuthService.Holder.instance.getClass();
			AuthService.ensureInit();
			throw null;
		}

		@Override
		public void onPing(LwpConnection2 connection) {
		}

		@Override
		public void onAuthed(LwpConnection2 connection) {
			LwpLog.logInfoFormatted(getLogTag(), "[builder] %s account connected and stop group", connection.transport.toString());

			// Cancels the ConnectionBuildTask before the completed check, so no more attempts start once
			// any connection authenticates.
			cleanupLocked(ConnectionBuilder.this);
			boolean won;
			synchronized(ConnectionBuilder.this) {
				won = !completed;
				completed = true;
			}
			if(won) {

				stopBuildTimer(ConnectionBuilder.this);

				LwpConnection2.ConnectionListener callback1 = callback;
				if(callback1 != null) {
					// Callbacks are swapped before notifying, so the winner's later events go
					// straight to the outside callback; nulling it stops further forwarding from
					// the builder.
					connection.addListener(callback1);
					connection.removeListener(this);
					callback1.onAuthed(connection);
					callback = null;
				}

				synchronized(ConnectionBuilder.this) {
					// The winner is removed first so that only the losers are closed.
					pendingConnections.remove(connection);
					closePendingConnections();
				}
			} else {
				LwpLog.logInfoFormatted(getLogTag(), "[builder] %s account connected has end", connection.transport.toString());
				// A connection that authenticates after the outcome is already decided is detached
				// and closed.
				connection.removeListener(this);
				connection.transport.close(Connection.dieError);
			}
		}

		@Override
		public void onMessage(LwpConnection2 connection, Message2 message) {
			LwpConnection2.ConnectionListener callback1 = callback;
			if(callback1 != null) {
				callback1.onMessage(connection, message);
			}
		}

		@Override
		public void onClosed(Connection connection, Throwable cause) {
			// The outcome is decided under the lock, while the outside callback is invoked after
			// releasing it.
			int action = 0;
			synchronized(ConnectionBuilder.this) {
				LwpLog.logInfoFormatted(getLogTag(), "[builder] Connection build disconnected %s, cause: %s", connection.toString(), cause.toString());
				if(pendingConnections.size() > 0) {
					failedConnection = connection;
					failedCause = cause;

					pendingConnections.remove(connection);

					// Only the last failure of a finished build reports; e.g. two pending, one
					// closes: the list keeps one entry, so this branch only marks the URI failed.
					if(pendingConnections.isEmpty() && !building && !completed) {
						cleanupLocked(ConnectionBuilder.this);
						completed = true;
						action = 1;
						stopBuildTimer(ConnectionBuilder.this);
					} else {
						URI uri = connection.getUri();
						// Lenient classification decides whether markFail gets true or false as
						// its third argument.
						boolean couldRetry = FailurePolicy.isRetryable(cause, true);
						if(uri != null) {
							LwpLog.logInfoFormatted(getLogTag(), "[builder] mark uri fail %s", uri);
							boolean isSlaver = !isMaster;
							if(couldRetry)
								routeScheduler.engine.markUriFailed(uri, isSlaver, true);
							else
								routeScheduler.engine.markUriFailed(uri, isSlaver, false);
							LwpLog.logInfo(getLogTag(), "[builder] [builder] mark uri fail END");
						}
					}
				}
			}

			if(action != 0) {
				LwpConnection2.ConnectionListener callback1 = callback;
				if(callback1 != null) {
					callback1.onClosed(connection, cause);
					callback = null;
				}
			}
		}

		@Override
		public void onError(Connection connection, Throwable cause) {
			int action = 0;
			synchronized(ConnectionBuilder.this) {
				LwpLog.logInfoFormatted(getLogTag(), "[builder] Connection build connect fail %s, cause: %s", connection.toString(), cause.toString());
				if(pendingConnections.size() > 0) {
					failedConnection = connection;
					failedCause = cause;

					pendingConnections.remove(connection);

					if(pendingConnections.isEmpty() && !building && !completed) {
						cleanupLocked(ConnectionBuilder.this);
						completed = true;
						action = 1;
						stopBuildTimer(ConnectionBuilder.this);
					} else {
						// Unlike onClosed, a URI is marked failed here only when the strict check
						// calls the error retryable.
						if(FailurePolicy.isRetryable(cause, false)) {
							URI uri = connection.getUri();
							if(uri != null) {
								LwpLog.logInfoFormatted(getLogTag(), "[builder] mark uri fail %s", uri);
								boolean isSlaver = !isMaster;
								routeScheduler.engine.markUriFailed(uri, isSlaver, true);
								LwpLog.logInfo(getLogTag(), "[builder] [builder] mark uri fail END");
							}
						}
					}
				}
			}

			if(action != 0) {
				LwpConnection2.ConnectionListener callback1 = callback;
				if(callback1 != null) {
					callback1.onError(connection, cause);
					callback = null;
				}
			}
		}

		@Override
		public void onDisconnected(Connection connection) {
			// Marks the transport's URI invalid in the route engine, as a slaver unless this is a
			// master builder; the pending list is not touched.
			LwpLog.logInfoFormatted(getLogTag(), "[builder] Connection uri invalid %s", ((LwpConnection2)connection).transport.toString());
			RouteScheduler scheduler = routeScheduler;
			URI uri = ((LwpConnection2)connection).transport.getUri();
			boolean isSlaver = !isMaster;
			if(uri != null) {
				scheduler.engine.removeInvalidVip(uri, isSlaver);
			}
		}

		@Override
		public void onOpen(Connection connection) {
		}

		@Override
		public void onStart(Connection connection) {
			LwpLog.logInfoFormatted(getLogTag(), "[builder] %s connected and stop group", connection.toString());

			// Same winner handling as onAuthed: cancel further attempts, report once, hand the
			// callback over, close the others.
			cleanupLocked(ConnectionBuilder.this);
			boolean won;
			synchronized(ConnectionBuilder.this) {
				won = !completed;
				completed = true;
			}
			if(won) {

				stopBuildTimer(ConnectionBuilder.this);

				LwpConnection2.ConnectionListener callback = ConnectionBuilder.this.callback;
				if(callback != null) {
					LwpConnection2 builderConnection = (LwpConnection2)connection;
					builderConnection.addListener(callback);
					builderConnection.removeListener(this);
					callback.onStart(connection);
					ConnectionBuilder.this.callback = null;
				}

				synchronized(ConnectionBuilder.this) {
					pendingConnections.remove(connection);
					closePendingConnections();
				}
			} else {
				LwpLog.logInfoFormatted(getLogTag(), "[builder] %s connected has notify", connection.toString());
				LwpConnection2 builderConnection = (LwpConnection2)connection;
				builderConnection.removeListener(this);
				builderConnection.transport.close(Connection.dieError);
			}
		}

		@Override
		public void onStop(Connection connection) {
			LwpLog.logInfoFormatted(getLogTag(), "[builder] Connection build onStart %s", connection.toString());
			// Forwards only the first onStop of a build, using the started flag.
			if(!started) {
				started = true;
				LwpConnection2.ConnectionListener callback1 = callback;
				if(callback1 != null) {
					callback1.onStop(connection);
				}
			}
		}

		@Override
		public void onPingFailed(Connection connection) {
			LwpLog.logInfoFormatted(getLogTag(), "[builder] Connection pubkey invalid %s", ((LwpConnection2)connection).transport.toString());
			RouteScheduler scheduler = ConnectionBuilder.this.routeScheduler;
			// Clears the route engine and immediately asks it to refresh.
			scheduler.engine.clear();
			scheduler.engine.requestLookup(true);
		}
	}
}
