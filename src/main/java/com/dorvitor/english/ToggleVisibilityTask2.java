package com.dorvitor.english;

import android.view.View;

/**
 * Each run flips the current time view between visible and hidden, so repeated posts make it
 * blink.
 */
final class ToggleVisibilityTask2
  implements Runnable
{
  final Audio63481 activity;

  ToggleVisibilityTask2(Audio63481 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    if (this.activity.currentTimeView != null)
    {
      // View.INVISIBLE keeps the view's layout space.
      if (this.activity.blinkHidden)
        this.activity.currentTimeView.setVisibility(View.VISIBLE);
      else
        this.activity.currentTimeView.setVisibility(View.INVISIBLE);
      this.activity.blinkHidden = !this.activity.blinkHidden;
    }
  }
}
