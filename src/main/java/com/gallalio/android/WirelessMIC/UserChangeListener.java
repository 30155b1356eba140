package com.gallalio.android.WirelessMIC;

import android.preference.Preference;

final class UserChangeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;

	UserChangeListener(final SettingsFragment owner1)
	{
		owner = owner1;
	}

	@Override
    public final boolean onPreferenceChange(final Preference preference, final Object obj)
	{
        preference.setSummary((CharSequence)obj);
        return true;
	}
}
