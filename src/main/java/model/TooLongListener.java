/*
 * A push listener told of a tooLong2 state: it detaches, and the sync restarts from the state.
 */
package model;

public interface TooLongListener {
    void detach();
}
