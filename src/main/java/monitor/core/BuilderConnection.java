/*
 * The app monitor's link to the analytics record database, set when AnalyticsContext opens it;
 * RegisterCache looks registered points up in the database only once it is set.
 */
package monitor.core;

import app.db.DatabaseProvider;

public final class BuilderConnection {
    public static volatile DatabaseProvider connection;
}
