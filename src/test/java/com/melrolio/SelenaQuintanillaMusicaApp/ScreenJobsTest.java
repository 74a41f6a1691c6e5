/*
 * Runs the same user-level checks once for each section screen class listed in screens(), loading
 * each class by name from this package. Before each test a new AppHost is made, and the screen is
 * built through Robolectric's full setup. Every helper that opens, taps, clicks or picks a menu
 * item then calls host.settle() before the asserts read views or host.audio. Expected titles,
 * files and descriptions come from string arrays named after the screen, so each screen is checked
 * against its own resources.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Each section screen's jobs, driven as a user drives them, with AppHost running its services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Option codes passed to host.chooseForTrack to pick a job for one track. ALARM is also the
     * request code the alarm test hands back to onRequestPermissionsResult.
     */
    static final int RINGTONE = 1;
    static final int NOTIFICATION = 2;
    static final int ALARM = 3;
    static final int SHARE = 4;
    static final int TRACK_INFO = 6;

    /**
     * The name pattern puts each screen's class name into the reported test name, so a failure
     * shows which screen broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is one constructor argument: the simple class name of a section activity in
        // this package.
        return Arrays.asList(new Object[][] {{"Audio507638"}, {"Audio507643"}, {"Audio507654"},
                {"Audio507657"}, {"Audio507663"}, {"Audio507690"}, {"Audio508089"},
                {"Audio508091"}, {"Audio508095"}, {"Audio508371"}});
    }

    /**
     * Simple class name of the screen under test. It also prefixes the resource array names that
     * array() reads.
     */
    private final String screen;
    private AppHost host;
    /**
     * Kept so tests can rotate, pause, stop and destroy the same activity. After a rotation,
     * controller.get() returns the new instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openSection() throws Exception {
        // The host must exist before the screen opens, since open() calls host.settle() right
        // after setup.
        host = new AppHost();
        controller = open(screen);
        activity = controller.get();
    }

    private ActivityController<? extends Activity> open(String screen) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        // setup() runs create, start, postCreate, resume and visible, so the views and options
        // menu exist before any test touches them.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type).setup();
        host.settle();
        return opened;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String[] array(String kind) {
        // Looks the array up by name at run time: screen Audio507638 and kind titles give
        // Audio507638_track_titles. getIdentifier returns 0 for an unknown name, and
        // getStringArray then throws Resources.NotFoundException.
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_" + kind, "array", activity.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapTrack(int position) {
        // The list is measured and laid out at a fixed 480 by 800 so the adapter binds view
        // holders. Without this, findViewHolderForAdapterPosition returns null and the click
        // throws NullPointerException; the position must also fall within that first screenful.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void chooseOption(int id) {
        // clickMenuItem goes through the activity's options-item handling, the same branch a
        // user's pick takes.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private static String sharedText(Intent chooser) {
        // The shared intent may be a chooser wrapping the send intent in EXTRA_INTENT, or the send
        // intent itself. Falling back to the outer intent reads the text in both cases.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return (send != null ? send : chooser).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensTheSectionWithItsPlaylist() {
        // The adapter must hold one row per entry of the screen's files array, and row 0 must
        // carry the first title.
        assertEquals(array("files").length, list().getAdapter().getItemCount());
        assertEquals(array("titles")[0], ((PlaylistAdapter) list().getAdapter()).getItem(0).title);
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThemAndComingBackBindsAgain() throws Exception {
        // Counts the connections already bound by the screen opened in openSection, so later
        // checks measure only what the second activity adds.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        // The second copy is created, started and stopped before any host.settle(), so it leaves
        // before its services connect. Stopping must release its bindings and leave the count
        // unchanged.
        ActivityController<? extends Activity> quick = Robolectric.buildActivity(activity.getClass()).create().start().stop();
        host.settle();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
        quick.start();
        host.settle();
        // Starting again must bind anew: the test expects two more connections than before.
        assertEquals(bound + 2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void aTappedTrackPlaysWithItsTitleTimeAndMovingSeekBar() {
        tapTrack(1);
        assertTrue(host.audio.get().isPlaying());
        assertEquals(array("titles")[1], text(R.id.track_title));
        // Total time is shown as minutes and seconds, so track 1 of every screen must read 0:03.
        assertEquals("0:03", text(R.id.time_total));
        // After host.pass(1500), the seek bar must have reached at least 1000, so progress keeps
        // moving while the track plays.
        host.pass(1500);
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
    }

    @Test
    public void theControlsPauseResumeSkipAndSeek() {
        tapTrack(0);
        click(R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        host.pass(600);
        // After 600 ms paused, the current-time label must be hidden. After 600 ms playing again,
        // it must be shown.
        assertEquals("a paused track's time blinks", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.audio.get().isPlaying());
        host.pass(600);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(array("titles")[1], host.audio.get().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(array("titles")[0], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, the same path a drag takes, asking for
        // 2000. Playback must then be at 2000 or later, and the label must read 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertTrue(host.audio.get().getCurrentPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theOptionsMenuSetsModesThatLastSharesAndStops() throws Exception {
        // Before any track is tapped there is no current item, so going to it only shows the
        // no_current_track toast.
        chooseOption(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapTrack(0);
        chooseOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getRepeatMode());
        chooseOption(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.get().getPlaylist().shuffleMode);

        chooseOption(R.id.share);
        assertTrue(sharedText(shadowOf(activity).getNextStartedActivity()).contains(array("titles")[0]));
        chooseOption(R.id.stop);
        assertTrue(host.audio.get().isStopped());

        // Destroys the first activity and opens a new one. The repeat and shuffle choices must
        // still be checked, so the modes outlive the activity.
        controller.pause().stop().destroy();
        Activity again = open(screen).get();
        Menu menu = shadowOf(again).getOptionsMenu();
        // The check marks are read only after onPrepareOptionsMenu has run on the menu.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheFilesTags() {
        // Maps every descriptor and offset to the same string. The metadata keys built below then
        // match whatever descriptor the track-info job opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(null, 0, 8044), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(null, 0, 8044), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Artist and year must come from the file's tags, while title and description come from
        // the screen's arrays.
        host.chooseForTrack(activity, 0, TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(array("titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(array("descriptions")[0], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aTrackBecomesTheAlarmSoundOnceStorageMayBeWritten() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted, but write permission is not yet granted, so the alarm job must not
        // set the sound yet.
        host.chooseForTrack(activity, 1, ALARM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant the way the system would, with the ALARM request code, so the job
        // goes on and sets the alarm.
        activity.onRequestPermissionsResult(ALARM, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutTheSettingsPermissionTheSystemPageIsAskedFirst() {
        // MODE_ERRORED for the write-settings op makes the app unable to change system settings.
        // The notification job must then show the rationale dialog first.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.chooseForTrack(activity, 0, NOTIFICATION);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) rationale).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button must open the system's manage-write-settings page for a result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aTrackIsShared() {
        host.chooseForTrack(activity, 1, SHARE);
        assertTrue(sharedText(shadowOf(activity).getNextStartedActivity()).contains(array("titles")[1]));
    }

    @Test
    public void theTrackAndListSurviveARotation() {
        tapTrack(1);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity for the change, so the field is reset to
        // controller.get() before any views are read.
        controller.configurationChange(landscape);
        activity = controller.get();
        host.settle();
        assertEquals(array("files").length, list().getAdapter().getItemCount());
        assertEquals(array("titles")[1], text(R.id.track_title));
        // Playback must carry on across the rotation.
        assertTrue(host.audio.get().isPlaying());
    }

    @Test
    public void upLeadsHome() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home menu item must start HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
