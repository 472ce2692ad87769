/*
 * Works out once per instance whether home-as-up applies. It is true unless pressBackButton is
 * "none" and no parent activity name is found; later calls return that cached answer, whatever
 * they pass.
 */
package com.dorvitor.english;

import android.app.Activity;

public final class HomeAsUpHelper {

    private boolean checked;

    private boolean useHomeAsUp;

    public final boolean shouldUseHomeAsUp(Activity activity, String pressBackButton) {
        if (!checked) {
            useHomeAsUp = !"none".equals(pressBackButton) ||
                ActionBarHelper.getParentActivityName(activity) != null;
            checked = true;
        }

        return useHomeAsUp;
    }
}
