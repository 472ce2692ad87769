/*
 * Concrete activity that adds nothing to AudioBaseActivity.
 */
package com.dorvitor.english;

public final class DefaultAudioActivity extends AudioBaseActivity {

}
