/*
 * Has no fields or methods; the private constructor blocks any instantiation.
 */
package com.dorvitor.english;

final class EnumSwitchMaps13 {

    private EnumSwitchMaps13() {
        super();
    }

}
