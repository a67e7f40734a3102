/*
 * Thrown when the schedule server asks the client to retry later.
 */
package com.selrovel.protocol.schedule.exception;

public class RetryException extends Exception {
}
