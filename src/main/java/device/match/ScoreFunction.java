/*
 * Maps an integer base and a double value to a double result.
 */
package device.match;

public interface ScoreFunction {
    double apply(int base, double v);
}
