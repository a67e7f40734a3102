/*
 * Bundles a GrayProvider and an AlarmReporter: chain gray(...) and alarm(...) on a Builder, then
 * build() hands it to the constructor, which copies both references into final fields.
 */
package com.obtaren.qwnote.iot.connection;

public final class IotModuleDependency {
    public final ConnectionProviders.GrayProvider gray;
    public final ConnectionProviders.AlarmReporter alarm;

    public IotModuleDependency(Builder b) {
        this.gray = b.grayProvider;
        this.alarm = b.alarmReporter;
    }

    public static final class Builder {
        public ConnectionProviders.GrayProvider grayProvider;
        public ConnectionProviders.AlarmReporter alarmReporter;

        public Builder gray(ConnectionProviders.GrayProvider grayProvider) {
            this.grayProvider = grayProvider;
            return this;
        }

        public Builder alarm(ConnectionProviders.AlarmReporter alarmReporter) {
            this.alarmReporter = alarmReporter;
            return this;
        }

        /**
         * Each call makes a new holder, so later setter calls on this Builder never change one
         * already built; a provider never set stays null.
         */
        public IotModuleDependency build() {
            return new IotModuleDependency(this);
        }
    }
}
