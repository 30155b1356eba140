/*
 * Preference screen for the page title, port, user and password, plus an about entry. onAttach
 * keeps the host activity, onCreate loads the preference layout, and onActivityCreated, which runs
 * after both, fills each summary with the current or default value. It also installs change
 * listeners that keep each summary in step with new input.
 */
package com.gallalio.android.WirelessMIC;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public final class SettingsFragment extends PreferenceFragment
{
	Preferences activity;

    @Override
    public final void onActivityCreated(final Bundle bundle)
    {
        super.onActivityCreated(bundle);
		// Read through the host activity, so this relies on onAttach having run; onDetach clears
		// that reference.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        EditTextPreference edittextpreference = (EditTextPreference)findPreference("PageTitle");
        String pageTitle = edittextpreference.getText();
        // An unset title shows the default app name with the device model, the same as
        // PageTitleChangeListener does.
        if(pageTitle == null || pageTitle.length() <= 0) pageTitle = String.format(getString(R.string.app_name_specific), Build.MODEL);
        edittextpreference.setSummary(pageTitle);
        edittextpreference.setOnPreferenceChangeListener(new PageTitleChangeListener(this));
        // The port defaults to 8081 when nothing is saved, and this variable is reused for each
        // string value that follows.
        pageTitle = sharedPreferences.getString("Port", Integer.toString(8081));
        edittextpreference = (EditTextPreference)findPreference("Port");
        // Setting the text as well means the edit dialog shows the default when no port has been
        // saved yet.
        edittextpreference.setText(pageTitle);
        edittextpreference.setSummary(pageTitle);
        edittextpreference.setOnPreferenceChangeListener(new PortChangeListener(this));
        // Both the user and the password default to admin when unset, and only their summaries are
        // filled here.
        pageTitle = sharedPreferences.getString("User", "admin");
        edittextpreference = (EditTextPreference)findPreference("User");
        edittextpreference.setSummary(pageTitle);
        edittextpreference.setOnPreferenceChangeListener(new UserChangeListener(this));
        pageTitle = sharedPreferences.getString("Password", "admin");
        edittextpreference = (EditTextPreference)findPreference("Password");
        edittextpreference.setSummary(pageTitle);
        edittextpreference.setOnPreferenceChangeListener(new PasswordChangeListener(this));
		final Preference prefAbout = findPreference("app_about");
		prefAbout.setOnPreferenceClickListener(new AboutPreferenceClickListener(this));
    }

    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be a Preferences activity, otherwise this cast throws.
        this.activity = (Preferences)activity;
    }

    @Override
    public final void onCreate(final Bundle b)
    {
        super.onCreate(b);
		addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public final void onDetach()
    {
        super.onDetach();
        activity = null;
    }
}
