/*
 * Instances come only through the package-private byte constructor, and construction does nothing.
 */
package com.dorvitor.english;

public final class NonInstantiableUtil
{
	private NonInstantiableUtil()
	{
		
	}
	
	NonInstantiableUtil(byte unused)
	{
		this();
	}
}
