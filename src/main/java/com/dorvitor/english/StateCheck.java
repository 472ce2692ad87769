/*
 * Declares one check, isReady, that implementers answer with true or false.
 */
package com.dorvitor.english;

public interface StateCheck {
    boolean isReady();
}
