/*
 * Declares no members.
 */
package com.dorvitor.english;

public interface PlayerStateListener
{
}
