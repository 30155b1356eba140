/*
 * Shows the newly entered password as the preference summary and always accepts the change, so the
 * value is saved exactly as typed.
 */
package com.gallalio.android.WirelessMIC;

import android.preference.Preference;

final class PasswordChangeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;

	PasswordChangeListener(final SettingsFragment owner)
	{
		this.owner = owner;
	}

	@Override
    public final boolean onPreferenceChange(final Preference preference, final Object obj)
	{
        preference.setSummary((CharSequence)obj);
        return true;
	}
}
