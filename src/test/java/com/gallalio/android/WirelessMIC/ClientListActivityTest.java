/*
 * Tests the screen that holds saved servers on page 0 and recordings on page 1. open builds a
 * fresh list, titles reads each entry's TITLE, edit completes the editor round trip that the list
 * starts, and contextMenu picks an item from a row's long-press menu. The tests add, edit, delete
 * and play servers, take a server from the LAN picker, and play, delete and filter recording
 * files.
 */
package com.gallalio.android.WirelessMIC;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gallalio.android.ServerPicker.ServerPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ClientListActivityTest {
    /**
     * Each call builds a new activity, so the result shows what the list loads rather than what
     * one instance holds in memory.
     */
    static ClientListActivity open() {
        return Robolectric.buildActivity(ClientListActivity.class).setup().get();
    }

    static List<String> titles(ClientListActivity list) {
        List<String> titles = new ArrayList<>();
        for (Map<String, String> entry : list.entries) titles.add(entry.get("TITLE"));
        return titles;
    }

    /** Takes the editor the list started (request 1), fills and saves it, and hands its result back. */
    static EditorActivity edit(ClientListActivity list, String title, String url) {
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, request.intent).setup().get();
        editor.urlEdit.setText(url);
        // A null title means the entry already has its title, so the title, user and password are
        // left as they are and only the URL changes.
        if (title != null) { // a new entry; else the title is given
            editor.titleEdit.setText(title);
            editor.userEdit.setText("admin");
            editor.passwordEdit.setText("pw-" + title);
        }
        editor.findViewById(R.id.button_ok).performClick();
        // The editor's result is delivered to the list by hand, since the two activities are built
        // separately.
        shadowOf(list).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return editor;
    }

    /** Long-presses a row and picks an item of its context menu. */
    static void contextMenu(ListView servers, int position, int item) {
        servers.getChildAt(position).performLongClick();
        // The main looper is idled so the menu dialog is showing before it is read.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog menu = shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        // The menu is assumed to list edit at position 0 and delete at position 1.
        menu.clickOnItem(item == R.id.edit ? 0 : 1);
    }

    @Test
    public void savedServersAreAddedEditedDeletedAndPlayed() {
        ServerActivity main = Robolectric.buildActivity(ServerActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.client_list);
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        ClientListActivity list = Robolectric.buildActivity(ClientListActivity.class, listIntent).setup().get();
        // On page 0, child 0 is the add button, child 1 opens the picker and child 2 is the server
        // list.
        ViewGroup page = (ViewGroup) list.pageViews.get(0);
        page.getChildAt(0).performClick();
        edit(list, "Desk", "10.0.0.2:8081");
        page.getChildAt(0).performClick();
        edit(list, "Attic", "http://10.0.0.3:8081/audio.mp3");
        assertEquals(List.of("Desk", "Attic"), titles(list));
        // A new instance lists the same titles, so saved entries outlive the activity.
        assertEquals(List.of("Desk", "Attic"), titles(open()));

        ListView servers = (ListView) page.getChildAt(2);
        // Idling lays out the list rows so getChildAt can find them.
        ShadowLooper.idleMainLooper();
        contextMenu(servers, 0, R.id.edit);
        EditorActivity editor = edit(list, null, "10.0.0.9:8081");
        // When an existing entry is edited, its title field is disabled.
        assertFalse(editor.titleEdit.isEnabled());
        assertEquals("http://10.0.0.9:8081", list.entries.get(1).get("URL"));
        contextMenu(servers, 0, R.id.delete);
        assertEquals(List.of("Desk"), titles(list));

        shadowOf(servers).performItemClick(0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The user and password set when Desk was created survive the URL-only edit.
        assertEquals("Desk http://10.0.0.9:8081 admin pw-Desk", play.getStringExtra("title") + " " + play.getStringExtra("url")
                + " " + play.getStringExtra("user") + " " + play.getStringExtra("passwd"));
    }

    @Test
    public void pickedLanServerOpensTheEditor() {
        ClientListActivity list = open();
        ((ViewGroup) list.pageViews.get(0)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ServerPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The picker's result is built by hand with the extras the list reads.
        shadowOf(list).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("extra_title", "Kitchen")
                .putExtra("extra_host", "10.0.0.7").putExtra("extra_port", 8081));
        EditorActivity editor = edit(list, null, "10.0.0.7:8081/audio.mp3");
        // For a picked server the title stays editable and is prefilled from the picker's title.
        assertTrue(editor.titleEdit.isEnabled());
        assertEquals("Kitchen", editor.titleEdit.getText().toString());
        assertEquals(List.of("Kitchen"), titles(list));
    }

    @Test
    public void recordingRowPlaysAndDeletes() throws Exception {
        File dir = new File(PlayerActivity.getRecordsDir());
        dir.mkdirs();
        File recording = new File(dir, "WMIC_2026-01-02.03.04.05.aac");
        // createNewFile returns false if the file already exists, so a leftover file fails the
        // test.
        assertTrue(recording.createNewFile());
        ClientListActivity list = open();
        ListView records = (ListView) list.pageViews.get(1);
        ShadowLooper.idleMainLooper();
        ViewGroup row = (ViewGroup) records.getChildAt(0);
        row.findViewById(R.id.bplay).performClick();
        // The player is started through the application, not the activity, so it is looked up
        // there.
        Intent play = shadowOf(list.getApplication()).getNextStartedActivity();
        assertEquals(RecPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(recording), play.getData());

        row.findViewById(R.id.bdel).performClick();
        // Deleting asks for confirmation first, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(recording.exists());
        assertEquals(0, records.getAdapter().getCount());
    }

    @Test
    public void recordingsPageListsRecordPrefixWithMp3OrAac() throws Exception {
        File dir = new File(PlayerActivity.getRecordsDir());
        dir.mkdirs();
        // Only the first two names must be listed. .MP3 is left out, so the extension match is
        // case-sensitive; the others lack the prefix, have a different extension or have no
        // extension.
        String[] names = {"WMIC_a.aac", "WMIC_b.mp3", "WMIC_c.MP3", "WMIC_d.wav", "WMIC_e", "f.aac", "WMIC_g.mp3.txt"};
        for (String name : names) assertTrue(new File(dir, name).createNewFile());
        ListView records = (ListView) open().pageViews.get(1);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < records.getAdapter().getCount(); i++) listed.add(((File) records.getAdapter().getItem(i)).getName());
        // Sorting makes the check independent of the order the adapter uses.
        listed.sort(null);
        assertEquals(List.of("WMIC_a.aac", "WMIC_b.mp3"), listed);
    }
}
