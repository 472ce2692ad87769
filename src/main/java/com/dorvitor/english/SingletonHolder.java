/*
 * Holds one shared NonInstantiableUtil, created with byte 0 when this class first loads.
 */
package com.dorvitor.english;

final class SingletonHolder
{
    public static final NonInstantiableUtil defaults = new NonInstantiableUtil((byte) 0);
}
