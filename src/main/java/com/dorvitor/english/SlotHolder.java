package com.dorvitor.english;

/**
 * Holds data for a specific download slot.
 */
final class SlotHolder
{
	/**
	 * Reference to active drawable task item.
	 */
	public DrawableCallback item;
	
	/**
	 * Slot index.
	 */
	public int index;
	
	/**
	 * Parent icon loader.
	 */
	final ActivityIconLoader owner;
	
	/**
	 * Creates a new SlotHolder instance.
	 * @param owner Parent icon loader.
	 */
	private SlotHolder(final ActivityIconLoader owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Creates a new SlotHolder instance from outside this class.
	 * @param owner Parent icon loader.
	 * @param unused Unused marker parameter.
	 */
	SlotHolder(final ActivityIconLoader owner, final byte unused)
	{
		// The byte argument only selects this package-visible constructor and is never read. Item
		// starts null and index starts 0.
		this(owner);
	}
}
