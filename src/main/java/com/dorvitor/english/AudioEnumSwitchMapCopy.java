/*
 * Empty final class; it declares no members and holds no state.
 */
package com.dorvitor.english;

final class AudioEnumSwitchMapCopy {


}
