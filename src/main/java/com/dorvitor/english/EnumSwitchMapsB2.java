/*
 * Has no fields or methods; the private constructor blocks any instantiation.
 */
package com.dorvitor.english;

final class EnumSwitchMapsB2 {

    private EnumSwitchMapsB2() {
        super();
    }

}
