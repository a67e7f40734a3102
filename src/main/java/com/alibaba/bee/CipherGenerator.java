/*
 * One method that returns a generated cipher string.
 */
package com.alibaba.bee;

public interface CipherGenerator {
    String generate();
}
