/*
 * A final AudioBaseActivity subclass with no members; all behaviour is inherited.
 */
package com.dorvitor.english;

public final class StorageHandler extends AudioBaseActivity {
}
