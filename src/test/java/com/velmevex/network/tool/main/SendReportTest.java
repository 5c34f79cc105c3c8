/*
 * Checks the settings screen's report entry. On OK, the comment typed into its dialog goes out as
 * the body of an email handed to a chooser. On Cancel, no activity starts at all. Each test builds
 * a fresh settings activity, clicks the list row that is a SendReport, and reads the dialog
 * Robolectric recorded last.
 */
package com.velmevex.network.tool.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.velmevex.network.tool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SendReportTest {

	/**
	 * Opens the settings screen, chooses "Send a report" and types the comment.
	 */
	private static AlertDialog reportDialog(String comment) {
		ActivityPrefs prefs = Robolectric.buildActivity(ActivityPrefs.class).setup().get();
		ListView list = prefs.getListView();
		// Every row is checked, and the SendReport row is clicked with its position also passed as
		// its id.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof SendReport) {
				list.performItemClick(null, i, i);
			}
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editComment)).setText(comment);
		return dialog;
	}

	@Test
	public void okHandsTheCommentToAnEmailChooser() {
		reportDialog("Scan misses my printer").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running posted main-thread work first ensures any activity start has been recorded
		// before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// This pops the first activity start that Robolectric recorded.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email itself travels inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Network Tool Report log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is the comment, then four newlines, then a line starting with "[===", and it
		// carries the app version further on.
		assertTrue(text, text.startsWith("Scan misses my printer\n\n\n\n[==="));
		assertTrue(text, text.contains("App Version:1.0/1"));
	}

	@Test
	public void cancelSendsNothing() {
		reportDialog("never sent").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Null means that nothing was started after Cancel.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
