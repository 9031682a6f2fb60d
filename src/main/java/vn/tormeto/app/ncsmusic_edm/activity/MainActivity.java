/*
 * On start, the activity loads the track list from resource arrays into TrackManager unless the
 * queue already holds tracks, then places PlayerFragment as the whole content view. Because the
 * queue lives in a singleton, recreating the activity keeps the current track instead of going
 * back to the first.
 */
package vn.tormeto.app.ncsmusic_edm.activity;

import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import unnamed.Track;
import unnamed.TrackManager;

import vn.tormeto.app.ncsmusic_edm.R;
import vn.tormeto.app.ncsmusic_edm.fragment.PlayerFragment;

/**
 * The launcher: fills an empty play queue from the tracks shipped with the app, then shows the
 * now-playing screen.
 */
public class MainActivity extends SuperActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TrackManager.getInstance().isEmpty()) {
            TrackManager.getInstance().setQueue(this.loadTracks());
        }
        // After recreation the fragment manager restores the fragment itself, so a new one is made
        // only on a fresh start.
        if (savedInstanceState == null) {
            this.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PlayerFragment()).commit();
        }
    }

    /**
     * The arrays in res/values/arrays.xml hold one track per index.
     */
    private List<Track> loadTracks() {
        final Resources res = this.getResources();
        final int[] ids = res.getIntArray(R.array.track_ids);
        final String[] titles = res.getStringArray(R.array.track_titles);
        final String[] genres = res.getStringArray(R.array.track_genres);
        final String[] sources = res.getStringArray(R.array.track_sources);
        final List<Track> tracks = new ArrayList<Track>();
        // track_ids sets the count; the other three arrays must be at least as long, or the loop
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ids.length; ++i) {
            final Track track = new Track();
            // The int id widens to the track's long id.
            track.setId(ids[i]);
            track.setTitle(titles[i]);
            track.setGenre(genres[i]);
            track.setSource(sources[i]);
            tracks.add(track);
        }
        return tracks;
    }
}
