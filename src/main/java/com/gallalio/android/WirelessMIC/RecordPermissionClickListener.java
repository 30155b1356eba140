/*
 * On tap, requests the record audio permission when it is not yet granted, using request code 210
 * so the activity's result callback can recognise the request. When the permission is already
 * granted, it only refreshes the activity's controls.
 */
package com.gallalio.android.WirelessMIC;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

final class RecordPermissionClickListener implements View.OnClickListener
{

	final ServerActivity activity;

	RecordPermissionClickListener(final ServerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(final View view)
	{
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.RECORD_AUDIO}, 210);
        }
        else activity.refreshControls();
	}

}
