/*
 * Three states for a swipe: NONE, DOWN and UP.
 */
package com.dorvitor.english;

public enum SwipeDirection
{
	NONE, DOWN, UP;
}
