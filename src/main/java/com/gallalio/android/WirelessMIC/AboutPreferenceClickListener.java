/*
 * Opens the about screen over the settings fragment's host activity when the about preference is
 * tapped. It returns false, so the tap is reported as not handled.
 */
package com.gallalio.android.WirelessMIC;

import android.preference.Preference;

import com.gallalio.android.common.about.AboutActivity;

final class AboutPreferenceClickListener implements Preference.OnPreferenceClickListener
{
	final SettingsFragment owner;

	AboutPreferenceClickListener(final SettingsFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean onPreferenceClick(Preference preference)
	{
        AboutActivity.show(owner.activity);
        return false;
	}
}
