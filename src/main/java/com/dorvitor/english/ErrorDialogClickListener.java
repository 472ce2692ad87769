package com.dorvitor.english;

import android.content.DialogInterface;

/**
 * Listener for click events on error dialogs.
 */
final class ErrorDialogClickListener implements DialogInterface.OnClickListener
{
	/** Parent audio instance. */
	private final Audio63650 audio;
	
	/**
	 * Creates a new ErrorDialogClickListener instance.
	 * @param audio Parent audio instance.
	 */
	ErrorDialogClickListener(final Audio63650 audio)
	{
		this.audio = audio;
	}
	
    /**
     * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int button)
    {
    	// Any button clears the flag. Which button was pressed is ignored.
    	audio.showingTrackInfo = false;
    }
}
