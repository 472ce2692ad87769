/*
 * Declares a final subclass of AudioBaseActivity that adds no members.
 */
package com.dorvitor.english;

public final class AudioHost extends AudioBaseActivity
{

}
