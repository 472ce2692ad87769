/*
 * A final AudioBaseActivity subclass with no members, so everything comes from the base.
 */
package com.dorvitor.english;

public final class StreamReader extends AudioBaseActivity {
}
