/*
 * Holds static state shared with its receiver: the capture flag and captured item.
 */
package com.dorvitor.english;

public abstract class InterstitialHelperBase
{
    static InterstitialHelperBase$AudioServiceReceiver receiver;
    static boolean capturePending;
    static AudioItem currentItem;
}
