/*
 * Updates the page title preference's summary when the title changes. A null or empty title shows
 * the default app name formatted with the device model, and every change is accepted.
 */
package com.gallalio.android.WirelessMIC;

import android.os.Build;
import android.preference.Preference;

final class PageTitleChangeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment owner;

	PageTitleChangeListener(final SettingsFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean onPreferenceChange(final Preference preference, final Object obj)
	{
		final CharSequence charSeq = (CharSequence)obj;
        if(charSeq == null || charSeq.length() <= 0) preference.setSummary(String.format(owner.getString(R.string.app_name_specific), Build.MODEL));
        else preference.setSummary(charSeq);
	    return true;
	}
}
