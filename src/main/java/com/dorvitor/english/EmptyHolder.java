/*
 * A public final class with no members, holding no state and defining no behaviour.
 */
package com.dorvitor.english;

public final class EmptyHolder {}
