/*
 * Builds the now-playing view and wires its three buttons to the playback commands inherited from
 * NowPlayingFragment. A PlaybackListener registered in onCreate rewrites the title when the
 * current track changes and relabels the middle button whenever the playback state changes.
 * Turning the options menu on here makes the inherited timer, share, volume and equalizer items
 * appear.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import unnamed.Track;

import vn.tormeto.app.ncsmusic_edm.R;

/**
 * The now-playing screen: the current track's title and the previous, play/pause and next
 * buttons.
 */
public class PlayerFragment extends NowPlayingFragment implements View.OnClickListener {
    private TextView titleText;
    private Button playButton;
    /**
     * Shows the track's title and labels the middle button with what it will do.
     */
    private final PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            // resolvePlayState gives 1 for playing, buffering and connecting, so the button offers
            // Pause while a track is still loading; 0 and -1 both show Play.
            PlayerFragment.this.playButton.setText(PlayerFragment.this.resolvePlayState(state) == 1 ? R.string.label_pause : R.string.label_play);
        }

        @Override
        public void onTrackChanged(final Track track) {
            // A null track, as when there is no current track, clears the title.
            PlayerFragment.this.titleText.setText((track == null) ? null : track.getTitle());
        }
    };

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setHasOptionsMenu(true);
        this.addStateListener(this.playbackListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_player, container, false);
        this.titleText = (TextView) view.findViewById(R.id.title);
        this.playButton = (Button) view.findViewById(R.id.play);
        this.playButton.setOnClickListener(this);
        view.findViewById(R.id.previous).setOnClickListener(this);
        view.findViewById(R.id.next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View view) {
        // Any other id matches no case and does nothing.
        switch (view.getId()) {
            case R.id.previous:
                this.skipPrevious();
                break;
            case R.id.play:
                this.togglePlayback();
                break;
            case R.id.next:
                this.skipNext();
                break;
        }
    }
}
