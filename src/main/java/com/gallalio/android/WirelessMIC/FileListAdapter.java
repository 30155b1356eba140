/*
 * Adapter that shows one row per recorded file, with the file name and play and delete buttons
 * whose listeners carry that row's File.
 */
package com.gallalio.android.WirelessMIC;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public final class FileListAdapter extends ArrayAdapter
{
	/**
	 * The same list is handed to the superclass; getCount and getView both read from this field.
	 */
	private List files;
	
    public FileListAdapter(final Context context, final List list)
    {
        super(context, R.layout.player, list);
	    files = list;
    }
	
	@Override
	public final int getCount()
	{
		return files.size();
	}
	
	@Override
	public final View getView(final int position, View view, final ViewGroup viewgroup)
	{
		// A recycled row is reused when one is given, and a new one is inflated only when none
		// exists.
		if (view == null)
            view = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.player, viewgroup, false);
		final File file = (File)files.get(position);
		final TextView textView = (TextView)view.findViewById(R.id.rfname);
		final ImageButton imageButton = (ImageButton)view.findViewById(R.id.bplay);
		final ImageButton imageButton2 = (ImageButton)view.findViewById(R.id.bdel);
		textView.setText(file.getName());
        // New listeners are set on every bind, so a recycled row never keeps the actions of the
        // file it showed before.
        imageButton.setOnClickListener(new PlayFileClickListener(this, file));
        imageButton2.setOnClickListener(new DeleteFileClickListener(this, file));
		return view;
	}
}
