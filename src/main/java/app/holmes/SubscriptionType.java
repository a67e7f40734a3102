/*
 * Distinguishes realtime event subscriptions from subscriptions to recorded events.
 */
package app.holmes;

/**
 * Event subscription type
 */
public enum SubscriptionType {
    SubscriptionTypeRealtime,
    SubscriptionTypeRecorded
}
