/*
 * Drives the app's screens in Robolectric tests the way a user would, finding views by their
 * visible text through Drive.find and Drive.texts. await polls with Drive.until for up to WAIT ms.
 * row builds on await, then climbs from the matched text to the list that holds it, so the click
 * reaches the list's own listeners. menu, popup and dialog act on whatever window is showing at
 * that moment, so the step before must have opened it. Most helpers end with Drive.idle so queued
 * UI work runs before the next call.
 */
package com.alpha.legkogotovit.talk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alpha.legkogotovit.Drive;
import com.alpha.legkogotovit.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: finds views by their text and drives menus, rows, popups and forms as a user does. */
final class Ui {
	/** How long to wait for the server stand-in, in ms: the first requests of a run are slow. */
	static final int WAIT = 30000;

	private Ui() {}

	/** Waits until the screen shows this text, and returns its view. */
	static View await(View root, String text) {
		// The failure message lists every text on screen, so a miss shows what was there instead.
		assertTrue("no " + text + " in " + Drive.texts(root), Drive.until(() -> Drive.find(root, text) != null, WAIT));
		// Looks the view up once more, because the polling lambda keeps nothing.
		return Drive.find(root, text);
	}

	/** Opens the slide-out menu with the Menu key and picks the item with this text. */
	static void menu(Activity a, String item) {
		// The activity's own key handler opens the slide menu, and the 500 ms idle lets the menu
		// appear before its list is read.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Drive.idle(500);
		ListView list = (ListView) a.findViewById(R.id.slideMenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter rather than read from on-screen children,
			// so items scrolled out of view are found too.
			View v = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.menuItemName);
			// contentEquals compares the CharSequence without converting it, and rows without a
			// menuItemName view are skipped.
			if (name != null && item.contentEquals(name.getText())) {
				list.performItemClick(v, i, list.getAdapter().getItemId(i));
				Drive.idle(500);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Taps, or with longPress long-presses, the list row that shows this text. */
	static void row(Activity a, String text, boolean longPress) {
		// await returns the text view inside the row, and the loop climbs until the parent is the
		// AdapterView, because getPositionForView needs the list's direct child.
		View row = await(a.getWindow().getDecorView(), text);
		while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		int pos = list.getPositionForView(row);
		// A long press calls the listener directly, so the list must have a long-click listener
		// set.
		if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
		else list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Drive.idle(300);
	}

	/** Taps the item with this text in the popup menu that shows now. */
	static void popup(String item) {
		// The assert fails if no popup was ever shown or the latest one has been dismissed.
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w != null && w.isShowing());
		View v = Drive.find(w.getContentView(), item);
		assertNotNull(item, v);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
		Drive.idle(300);
	}

	/** The dialog that shows now. */
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that was created but then dismissed fails here.
		assertTrue(d != null && d.isShowing());
		return d;
	}

	/** Types the texts into the fields of the view (id, text, id, text, ...). */
	static void type(Object root, Object... idText) {
		// Arguments are read in pairs: index i is a resource id and i+1 its text, so an odd count
		// fails on the last pair.
		for (int i = 0; i < idText.length; i += 2) {
			int id = (Integer) idText[i];
			// root must be a Dialog or an Activity, and an id that isn't found gives null, which
			// fails at setText.
			View f = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
			((EditText) f).setText((String) idText[i + 1]);
		}
	}
}
