package com.dorvitor.english;

/**
 * Concrete subclass of {@link AudioBaseActivity}.
 */
public final class AudioLauncher extends AudioBaseActivity {
}
