package com.dorvitor.english;

/**
 * Adds nothing to AudioBaseActivity. All behaviour is inherited.
 */
public final class SettingsFragment extends AudioBaseActivity
{
}
