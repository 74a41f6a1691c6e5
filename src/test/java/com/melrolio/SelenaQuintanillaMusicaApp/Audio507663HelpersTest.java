package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tenth section's track-info helpers on the paths its siblings' jobs do not take: the fallback
 * for a track whose file cannot be opened, and the toast when there is nothing to look up. Its
 * live stream's status and an asset's tags run through ScreenJobsTest and RemoteTracksTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio507663HelpersTest {

    private final AppHost host = new AppHost();

    @Test
    public void aTrackWhoseFileCannotBeOpenedShowsItsTitleAndDescription() {
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(Audio507663.class.getName(),
                "Audio507663/playlist_948066_456237_507663");
        host.audio.get().setPlaylist(list.addTracks(new String[] {"missing.wav"}, new String[] {"Lost Tone"},
                new String[] {"A tone that is not there."}, new String[] {"asset"}).build());
        Audio507663 screen = Robolectric.buildActivity(Audio507663.class).setup().get();
        host.settle();

        host.chooseForTrack(screen, 0, ScreenJobsTest.TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Lost Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A tone that is not there.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void withNothingToLookUpTheProgressDialogClosesWithAToast() {
        Audio507663 screen = Robolectric.buildActivity(Audio507663.class).setup().get();
        host.settle();
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
