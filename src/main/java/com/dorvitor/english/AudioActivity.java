/*
 * Declares an empty final subclass of AudioBaseActivity that adds no members.
 */
package com.dorvitor.english;

public final class AudioActivity extends AudioBaseActivity {
}
