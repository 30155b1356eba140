/*
 * Checks a typed port before it is saved. Only whole numbers from 1 to 65534 are accepted and
 * shown as the summary. For example, "8081" is accepted, while "0", "65535" or "abc" return false
 * and leave the old value in place.
 */
package com.gallalio.android.WirelessMIC;

import android.preference.Preference;

final class PortChangeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;

	PortChangeListener(final SettingsFragment owner)
	{
		this.owner = owner;
	}

	@Override
    public final boolean onPreferenceChange(final Preference preference, final Object obj)
	{
		final String str = (String) obj;
        try
        {
            final int i = Integer.parseInt(str);
            if (i <= 0 || i >= 65535) return false;
	        preference.setSummary(Integer.toString(i));
	    }
        catch (final NumberFormatException numberformatexception)
	    {
            return false;
	    }
        return true;
	}
}
