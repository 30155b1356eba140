/*
 * Shows two swipeable pages, saved servers and recordings. Servers live as a JSON array of objects
 * with title, url, user and passwd under the "clients" preference. refresh rebuilds the server
 * rows and the recording file list on each resume and after every save. The editor's result
 * (request 1) replaces any entry of the same title. A server picker's result (request 2) prefills
 * a new editor. The context menu edits or deletes by row position.
 */
package com.gallalio.android.WirelessMIC;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.gallalio.android.ServerPicker.ServerPickerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two pages: the saved servers, kept as a JSON array in the default preferences, and the
 * recordings.
 */
public class ClientListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Backs entryAdapter: one map per saved server, in array order, keyed TITLE and URL for the
     * two text views.
     */
    final List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
    /**
     * Page views in order, the server page first and the recordings list second, matching the
     * titles given to the pager adapter.
     */
    final List<View> pageViews = new ArrayList<View>();
    private final ArrayList<File> records = new ArrayList<File>();
    private SimpleAdapter entryAdapter;
    private FileListAdapter recordAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_list);

        LinearLayout clientPage = new LinearLayout(this);
        clientPage.setOrientation(LinearLayout.VERTICAL);
        Button addButton = new Button(this);
        addButton.setText(R.string.add_client);
        addButton.setOnClickListener(new AddClientClickListener(this));
        Button findButton = new Button(this);
        findButton.setText(R.string.find_servers);
        findButton.setOnClickListener(this);
        ListView clientList = new ListView(this);
        entryAdapter = new SimpleAdapter(this, entries, android.R.layout.simple_list_item_2,
                new String[]{"TITLE", "URL"}, new int[]{android.R.id.text1, android.R.id.text2});
        clientList.setAdapter(entryAdapter);
        clientList.setOnItemClickListener(new ClientItemClickListener(this));
        clientList.setOnCreateContextMenuListener(new ClientContextMenuListener(this));
        clientPage.addView(addButton);
        clientPage.addView(findButton);
        clientPage.addView(clientList);
        pageViews.add(clientPage);

        ListView recordList = new ListView(this);
        recordAdapter = new FileListAdapter(this, records);
        recordList.setAdapter(recordAdapter);
        pageViews.add(recordList);

        ((ViewPager) findViewById(R.id.pager)).setAdapter(new ClientPagerAdapter(this,
                Arrays.asList(getString(R.string.client_list), getString(R.string.recordlist))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Falls back to an empty array when the stored text is not valid JSON; with nothing stored,
     * the default "[]" also gives an empty array.
     */
    final JSONArray loadEntries() {
        try {
            return new JSONArray(PreferenceManager.getDefaultSharedPreferences(this).getString("clients", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void saveEntries(JSONArray array) {
        // apply writes to disk later, but the in-memory preferences change at once, so the refresh
        // below already reads the new array.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("clients", array.toString()).apply();
        refresh();
    }

    private void refresh() {
        // Cleared first so each refresh rebuilds the rows instead of appending to them.
        entries.clear();
        JSONArray array = loadEntries();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            map.put("TITLE", entry.optString("title"));
            map.put("URL", entry.optString("url"));
            entries.add(map);
        }
        entryAdapter.notifyDataSetChanged();

        records.clear();
        // listFiles returns null when the directory is missing or unreadable, hence the check
        // below.
        File[] files = new File(PlayerActivity.getRecordsDir()).listFiles(new AudioFileFilter(this));
        if (files != null) {
            records.addAll(Arrays.asList(files));
        }
        recordAdapter.notifyDataSetChanged();
    }

    // The find button: servers on the LAN
    @Override
    public void onClick(View view) {
        // Request code 2 marks the picker's result in onActivityResult.
        startActivityForResult(new Intent(this, ServerPickerActivity.class), 2);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows follow the stored array's order, so the position indexes it directly: the third row
        // is array index 2.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        JSONArray array = loadEntries();
        JSONObject entry = array.optJSONObject(position);
        switch (item.getItemId()) {
            case R.id.edit: {
                Intent intent = new Intent(this, EditorActivity.class);
                intent.putExtra("title", entry.optString("title"));
                intent.putExtra("url", entry.optString("url"));
                intent.putExtra("user", entry.optString("user"));
                intent.putExtra("passwd", entry.optString("passwd"));
                startActivityForResult(intent, 1);
                return true;
            }
            case R.id.delete: {
                // Deletes from a freshly loaded array; saveEntries writes it back and refreshes
                // the list.
                array.remove(position);
                saveEntries(array);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or picker changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            // An entry with the same title is replaced
            String title = data.getStringExtra("title");
            JSONArray array = loadEntries();
            // Entries are copied except those with the result's title, and the new one is
            // appended, so an edited entry moves to the end of the list.
            JSONArray saved = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                if (!title.equals(array.optJSONObject(i).optString("title"))) {
                    saved.put(array.optJSONObject(i));
                }
            }
            try {
                saved.put(new JSONObject().put("title", title).put("url", data.getStringExtra("url"))
                        .put("user", data.getStringExtra("user")).put("passwd", data.getStringExtra("passwd")));
            } catch (JSONException e) {
            }
            saveEntries(saved);
        } else if (requestCode == 2) {
            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("title", data.getStringExtra("extra_title"));
            intent.putExtra("title_enable", true);
            intent.putExtra("url", "http://" + data.getStringExtra("extra_host") + ":" + data.getIntExtra("extra_port", 0));
            // The editor's answer comes back as request 1 and is saved like an edit.
            startActivityForResult(intent, 1);
        }
    }
}
