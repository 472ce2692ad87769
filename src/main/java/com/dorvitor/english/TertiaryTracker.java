package com.dorvitor.english;

/**
 * The third analytics tracker. Analytics keeps it switched off, so it only stands where the
 * switch reads it.
 */
final class TertiaryTracker {
}
