/*
 * Robolectric tests of the main screen, ChanelMainActivity: the saved channel list, channel search
 * and its results screen, deleting channels, the rate-us prompt, sharing, settings and the
 * analytics disclaimer. A search ends by starting ChannelSearchResultActivity for a result;
 * searchFromField and nextForResult wait for that start and return it, and the results travel as
 * an ArrayList of Channel under "channels". Each test starts YouTubeApiServer first and builds a
 * fresh activity through setup.
 */
package com.gardadex.gui;

import static com.gardadex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.model.Channel;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.gardadex.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import com.solmetia.mychannels.R;

import apistub.YouTubeApiServer;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() {
		startServer();
	}

	@Test
	public void startListsSavedChannelsAndLooksUpUserNames() throws Exception {
		// This channel is saved by user name with no id, so starting the screen must look up its
		// id; afterwards both its key and its id hold GARDEN_ID.
		saveChannel("Garden Corner", "gardencorner", null);
		saveChannel("Pixel Workshop", "UCklR16sDWNTxitDlIvyuo0O", "UCklR16sDWNTxitDlIvyuo0O");

		ChanelMainActivity activity = Robolectric.buildActivity(ChanelMainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.chanelList);
		// the list fills when the user-name look-up ends, as its "Loading channels..." dialog closes
		waitFor(() -> list.getAdapter().getCount() == 2 && !ShadowDialog.getShownDialogs().get(0).isShowing());

		// Rows are read through the adapter, and each row is a plain TextView holding the channel
		// name.
		list.layout(0, 0, 480, 800);
		assertEquals("Garden Corner", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		Channel garden = storedChannels().get(0);
		assertEquals(GARDEN_ID, garden.getChannelId());
		assertEquals(GARDEN_ID, garden.getChannelKey());
		// first run: the analytics disclaimer and the change log
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("gadialog"));
		// On a first run, the disclaimer fragment tagged "gadialog" and an alert dialog are both
		// showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void rateUsPromptShowsAfterTheWaitAndRateOpensTheStore() {
		// The preference is written on the built but not yet created activity, so onCreate reads
		// it; "reateUsDay" is moved back by show_rateus_dialog_count days so the prompt is due.
		ActivityController<ChanelMainActivity> controller = Robolectric.buildActivity(ChanelMainActivity.class);
		SharedPreferences prefs = controller.get().getPreferences(0);
		int days = context().getResources().getInteger(R.integer.show_rateus_dialog_count);
		prefs.edit().putLong("reateUsDay", System.currentTimeMillis() - days * 86400000L).commit();
		ChanelMainActivity activity = controller.setup().get();

		AlertDialog rate = null;
		// Several dialogs can be up at start, so the prompt is picked out by its message text.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("rate it")) {
				rate = (AlertDialog) d;
			}
		}
		assertTrue(rate.isShowing());
		// The positive button opens the store page through a market URI and sets "donotshowagain".
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("market://details?id=com.solmetia.mychannels",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("donotshowagain", false));
	}

	@Test
	public void searchFieldButtonAndAddDialogOpenResults() {
		ChanelMainActivity activity = start();
		IntentForResult started = searchFromField(activity, "kitchen");
		// Request code 11 is what the field search uses; the first page carries 50 channels plus a
		// nextPageToken for the results screen to continue from.
		assertEquals(11, started.requestCode);
		assertEquals(ChannelSearchResultActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(50, channels(started.intent).size());
		assertNotNull(started.intent.getStringExtra("nextPageToken"));
		assertEquals("kitchen", started.intent.getStringExtra("channelname"));
		// "&" stays part of the searched name
		assertEquals("Country Kitchen & Garden", channels(searchFromField(activity, "Kitchen & Garden").intent).get(0).getName());

		// the search button next to the field
		EditText field = (EditText) activity.findViewById(R.id.searchet);
		// The search button is the second child of the field's parent.
		field.setText("Pixel");
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		assertEquals("Pixel Workshop", channels(nextForResult(activity).intent).get(0).getName());

		// "Add channel": type in the dialog and press its Search button
		ViewGroup buttons = (ViewGroup) ((ViewGroup) field.getParent().getParent()).getChildAt(1);
		// Add channel is the first child of the button row under the field's grandparent; its
		// dialog's positive button runs the same search with the typed text.
		buttons.getChildAt(0).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.smsinput)).setText("Tiny");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Tiny Kitchen Lab", channels(nextForResult(activity).intent).get(0).getName());
	}

	@Test
	public void blankOrUnmatchedSearchShowsToast() {
		ChanelMainActivity activity = start();
		EditText field = (EditText) activity.findViewById(R.id.searchet);
		// A blank query must be rejected before any request, so the server's count of search
		// requests stays the same.
		int requests = YouTubeApiServer.requests("/youtube/v3/search");
		field.setText("   ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Please enter a valid channel name.", ShadowToast.getTextOfLatestToast());
		assertEquals(requests, YouTubeApiServer.requests("/youtube/v3/search"));

		// An unmatched query does reach the server and ends with a toast instead of opening the
		// results screen.
		field.setText("banana");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> "No Channels found for 'banana'.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void resultsScreenShowsRowsLoadsNextPageAndSearchesAgain() {
		Intent intent = searchFromField(start(), "kitchen").intent;
		// Each row shows the channel name and a stats line in the form "Videos: n
		// Subscribers:n".
		ActivityController<ChannelSearchResultActivity> controller = Robolectric.buildActivity(ChannelSearchResultActivity.class, intent).setup();
		ListView first = (ListView) controller.get().findViewById(R.id.chanelList);
		View row = first.getAdapter().getView(0, null, first);
		assertEquals("Tiny Kitchen Lab", text(row, R.id.chnameid));
		assertEquals("Videos: 3   Subscribers:12034", text(row, R.id.stats));
		ImageView logo = (ImageView) row.findViewById(R.id.chlogo);
		waitFor(() -> logo.getDrawable() != null);

		// a rotation keeps the rows and the page token; scrolling near the end fetches the next page
		ChannelSearchResultActivity results = controller.recreate().get();
		// After recreate, the 50 rows are still there with no new search; selecting the last row
		// and laying out again brings the end of the list into view, which fetches a next page of
		// 6, for 56 in all.
		ListView list = (ListView) results.findViewById(R.id.chanelList);
		assertEquals(50, list.getAdapter().getCount());
		layout(list);
		list.setSelection(49);
		layout(list);
		waitFor(() -> list.getAdapter().getCount() == 56);

		EditText field = (EditText) results.findViewById(R.id.searchet);
		// A search from the results screen replaces the list instead of adding to it.
		field.setText("Kitchen & Garden");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Country Kitchen & Garden", ((Channel) list.getAdapter().getItem(0)).getName());

		// a search made while another runs replaces it
		field.setText("kitchen");
		// Two searches sent back to back: only the second one's results may be shown, and no
		// progress dialog may be left open.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		field.setText("Pixel");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Pixel Workshop", ((Channel) list.getAdapter().getItem(0)).getName());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void tappedResultIsStoredAndListed() throws Exception {
		ChanelMainActivity activity = start();
		IntentForResult started = searchFromField(activity, "Tiny");
		ChannelSearchResultActivity results = Robolectric.buildActivity(ChannelSearchResultActivity.class, started.intent).setup().get();
		ListView resultList = (ListView) results.findViewById(R.id.chanelList);
		// Tapping a result finishes the results screen with a result; receiveResult hands it to
		// the main screen, which stores the channel and lists it.
		resultList.performItemClick(null, 0, 0);
		assertTrue(results.isFinishing());

		shadowOf(activity).receiveResult(started.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
		assertEquals("UCmm1za7v0fHhvjwdbT2HwDq", storedChannels().get(0).getChannelId());
		ListView list = (ListView) activity.findViewById(R.id.chanelList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Tiny Kitchen Lab", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
	}

	@Test
	public void deleteFromContextMenuRemovesChannel() throws Exception {
		saveChannel("Garden Corner", GARDEN_ID, GARDEN_ID);
		saveChannel("Pixel Workshop", "UCklR16sDWNTxitDlIvyuo0O", "UCklR16sDWNTxitDlIvyuo0O");
		ChanelMainActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.chanelList);
		waitFor(() -> list.getAdapter().getCount() == 2);
		layout(list);

		// A long press on the first row opens a menu whose first item removes the channel from
		// both the adapter and the database.
		list.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Pixel Workshop", ((Channel) list.getAdapter().getItem(0)).getName());
		assertEquals(1, storedChannels().size());
		assertEquals("Pixel Workshop", storedChannels().get(0).getName());
	}

	@Test
	public void shareOptionsReachActivityAndFacebookAsksForLogin() {
		ChanelMainActivity activity = start();
		String[] toasts = { "SMS", "Email", "Facebook" };
		// Each round shows a fresh ShareDialogFragment and picks item i;
		// executePendingTransactions makes its dialog exist before the click. The Facebook item
		// finds no saved session and starts the SDK's login activity.
		for (int i = 0; i < 3; i++) {
			ShareDialogFragment share = new ShareDialogFragment();
			share.show(activity.getSupportFragmentManager(), "share" + i);
			activity.getSupportFragmentManager().executePendingTransactions();
			shadowOf((AlertDialog) share.getDialog()).clickOnItem(i);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		// no saved session: the SDK's login screen is started
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
		// the login's result comes back to the screen, and the SDK hands it to the app's listener
		shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Authentication with Facebook cancelled!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareMenuWithSavedSessionOpensFeedDialog() {
		// An access token whose expiry is a year ahead is stored in the preferences; the share
		// menu must then open the feed WebDialog and start no activity.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("access_token", "token")
				.putLong("expires_in", System.currentTimeMillis() + 365 * 86400000L).commit();
		// Android grants the manifest's INTERNET permission at install; Robolectric only on request
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		ChanelMainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.share);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		assertTrue(dialog.isShowing());
		// Walks the dialog's view tree for its WebView and checks the URL it loaded.
		WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("dialog/feed"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareButtonOffersPlainTextChooser() {
		ChanelMainActivity activity = start();
		EditText field = (EditText) activity.findViewById(R.id.searchet);
		((ViewGroup) ((ViewGroup) field.getParent().getParent()).getChildAt(1)).getChildAt(1).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Sample 123", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsMenuOpensSettings() {
		ChanelMainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disclaimerChoiceDrivesAnalyticsOptOut() {
		ChanelMainActivity activity = start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		GoogleAnalytics ga = GoogleAnalytics.getInstance(activity);
		// Before any choice, analytics is opted out; accepting the disclaimer sets "allowga" and
		// lifts the opt-out, and declining a second copy tagged "again" reverses both.
		assertTrue(ga.getAppOptOut());

		pressDisclaimer(activity, "gadialog", AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("allowga", false));
		assertFalse(ga.getAppOptOut());

		new GADisclaimerDialogFragment().show(activity.getSupportFragmentManager(), "again");
		pressDisclaimer(activity, "again", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("allowga", true));
		assertTrue(ga.getAppOptOut());
	}

	private static ChanelMainActivity start() {
		return Robolectric.buildActivity(ChanelMainActivity.class).setup().get();
	}

	private static IntentForResult searchFromField(ChanelMainActivity activity, String text) {
		EditText field = (EditText) activity.findViewById(R.id.searchet);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return nextForResult(activity);
	}

	/**
	 * Waits with peek so the intent stays queued, then takes it with get, so each call returns the
	 * next start in order.
	 */
	private static IntentForResult nextForResult(ChanelMainActivity activity) {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Channel> channels(Intent intent) {
		return (ArrayList<Channel>) intent.getSerializableExtra("channels");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void layout(View view) {
		int exactly = View.MeasureSpec.EXACTLY;
		view.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
		view.layout(0, 0, 480, 800);
	}

	private static void pressDisclaimer(ChanelMainActivity activity, String tag, int button) {
		// Running pending transactions makes sure a just-shown dialog fragment can be found by its
		// tag; idling afterwards runs the work the click posted.
		activity.getSupportFragmentManager().executePendingTransactions();
		GADisclaimerDialogFragment f = (GADisclaimerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) f.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first walk that returns the first view of the given type, or null when the tree has
	 * none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
