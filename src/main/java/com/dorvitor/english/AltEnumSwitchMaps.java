/*
 * Declares an empty class with no fields or methods.
 */
package com.dorvitor.english;

final class AltEnumSwitchMaps
{

}
