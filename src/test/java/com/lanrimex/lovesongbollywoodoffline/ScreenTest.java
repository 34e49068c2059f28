package com.lanrimex.lovesongbollywoodoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The screen's toolbar, track list and menus on each screen, run as a user: the screens are
 * separate code doing the same jobs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio621004", Audio621004.class, "Love Songs", "Love Song Two"},
                {"Audio621043", Audio621043.class, "More Love Songs", "Love Song Five"},
        });
    }

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Class<? extends AndromoActivity> type;
    private final String title;
    /** The title of the second row. */
    private final String secondTrack;
    private ServiceHost host;
    private AndromoActivity activity;
    private RecyclerView list;

    public ScreenTest(String name, Class<? extends AndromoActivity> type, String title,
            String secondTrack) {
        this.type = type;
        this.title = title;
        this.secondTrack = secondTrack;
    }

    @Before
    public void setUp() {
        Audio621004_PlaylistManager.setCurrentPlaylist(null);
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        host = new ServiceHost();
        activity = Robolectric.buildActivity(type).setup().get();
        list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
    }

    @After
    public void tearDown() {
        host.close();
        Audio621004_PlaylistManager.setCurrentPlaylist(null);
        Audio621043_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void opensWithTitleTrackListAndThemeColours() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(title, String.valueOf(toolbar.getTitle()));
        assertEquals(secondTrack, rowText(1, R.id.track_row_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_row_description).getVisibility());

        // ThemeOverlay.AppCompat.Dark.ActionBar (the toolbar theme) has white primary text.
        ImageButton play = activity.findViewById(R.id.play);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                play.getColorFilter());
        assertEquals(Color.WHITE,
                ((TextView) activity.findViewById(R.id.time_current)).getCurrentTextColor());
        // The controls' frame takes the theme's colorPrimary.
        assertEquals(0xFFC2185B,
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void upOpensTheHomeScreenOnlyFromAudio621043() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (type == Audio621004.class) {
            assertNull(toolbar.getNavigationIcon());
            return;
        }
        assertNotNull(toolbar.getNavigationIcon());
        navigationButton(toolbar).performClick();
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio621004.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheAppName() {
        select(R.id.share);
        assertEquals("Listening to Love Songs", sentText());

        row(1).performClick();
        host.waitFor(() -> host.service(AudioService.class).isPlaying());
        select(R.id.share);
        assertEquals("Listening to " + secondTrack, sentText());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        select(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOpensTheTrackMenuAndItsShareSendsThatTrack() {
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        AlertDialog menu = longPress(1);
        assertEquals(secondTrack, String.valueOf(shadowOf(menu).getTitle()));
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(menu));
        menu.cancel();
        host.run();

        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = longPress(1);
        assertEquals(Arrays.asList("Track info", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(menu));
        choose(menu, "Share");
        assertEquals("Listening to " + secondTrack, sentText());
    }

    @Test
    public void storagePromptRequestsThePermissionOrDropsTheRequest() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(longPress(0), "Set as alarm sound");
        click(prompt("To set this sound, the app must save the file to storage."),
                DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

        choose(longPress(0), "Set as notification sound");
        click(prompt("To set this sound, the app must save the file to storage."),
                DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void currentRowIsMarkedWithThePlayerState() {
        assertEquals(View.GONE, row(1).findViewById(R.id.track_row_state).getVisibility());

        row(1).performClick();
        host.waitFor(() -> stateIcon(1) == R.drawable.ic_play_arrow_black_24dp);
        assertTrue(bold(1));
        assertEquals(View.GONE, row(0).findViewById(R.id.track_row_state).getVisibility());
        assertFalse(bold(0));

        activity.findViewById(R.id.pause).performClick();
        host.waitFor(() -> stateIcon(1) == R.drawable.ic_pause_black_24dp);

        // Stopped: the row stays current (bold) but shows no state icon.
        select(R.id.stop);
        host.waitFor(() -> stateIcon(1) == 0);
        assertTrue(bold(1));
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(int position, int id) {
        return String.valueOf(((TextView) row(position).findViewById(id)).getText());
    }

    private boolean bold(int position) {
        Typeface face = ((TextView) row(position).findViewById(R.id.track_row_title)).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    /** The resource of the row's state icon, or 0 when it is hidden. */
    private int stateIcon(int position) {
        ImageView state = row(position).findViewById(R.id.track_row_state);
        if (state.getVisibility() != View.VISIBLE || state.getDrawable() == null) {
            return 0;
        }
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    private void select(int itemId) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        activity.onOptionsItemSelected(item);
        host.run();
    }

    private String sentText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton
                    && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return child;
            }
        }
        throw new AssertionError("no Up button");
    }

    /** Long-presses a row; the context menu shows as a dialog. */
    private AlertDialog longPress(int position) {
        ShadowAlertDialog.reset();
        assertTrue(row(position).performLongClick());
        host.run();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        assertTrue(menu.isShowing());
        return menu;
    }

    private static List<String> titles(AlertDialog menu) {
        ListAdapter adapter = (ListAdapter) shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()));
        }
        return titles;
    }

    private void choose(AlertDialog menu, String title) {
        ShadowDialog.reset();
        shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
        host.run();
    }

    /** The prompt now showing, checked for its message and its two buttons. */
    private static android.support.v7.app.AlertDialog prompt(String message) {
        android.support.v7.app.AlertDialog prompt =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(message, String.valueOf(
                ((TextView) prompt.findViewById(android.R.id.message)).getText()));
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = prompt.getButton(which);
            assertEquals(View.VISIBLE, button.getVisibility());
        }
        return prompt;
    }

    private void click(android.support.v7.app.AlertDialog prompt, int which) {
        prompt.getButton(which).performClick();
        host.run();
        assertFalse(prompt.isShowing());
    }
}
