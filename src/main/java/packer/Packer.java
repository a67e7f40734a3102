/*
 * Base of the value writers.
 */
package packer;

public abstract class Packer {
}
