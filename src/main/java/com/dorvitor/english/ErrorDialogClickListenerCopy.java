package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Listener for click events on error dialogs.
 */
final class ErrorDialogClickListenerCopy implements DialogInterface.OnClickListener
{
	/** Parent audio instance. */
	private final Audio63651 audio;
	
	/**
	 * Creates a new ErrorDialogClickListener instance.
	 * @param audio Parent audio instance.
	 */
	ErrorDialogClickListenerCopy(final Audio63651 audio)
	{
		this.audio = audio;
	}
	
    /**
     * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int button)
    {
    	// Any button clears the flag. Which button or dialog it came from is ignored.
    	audio.showingTrackInfo = false;
    }
}
