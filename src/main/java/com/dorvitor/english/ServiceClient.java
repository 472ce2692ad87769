/*
 * Adds no members to AudioBaseActivity; all its behaviour is inherited.
 */
package com.dorvitor.english;

public final class ServiceClient extends AudioBaseActivity {
}
