/*
 * A final AudioBaseActivity subclass with no members of its own, inheriting everything.
 */
package com.dorvitor.english;

public final class StorageTask extends AudioBaseActivity {
}
