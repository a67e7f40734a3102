/*
 * Three priority constants with no fields or behavior of their own.
 */
package event;

public enum Priority2 {
    APPLICATION_FRIENDLY, LAUNCH_FRIENDLY, NONE
}
