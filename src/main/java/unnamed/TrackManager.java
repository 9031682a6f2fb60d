/*
 * A process-wide singleton keeps the play queue and an index into it, shared by MainActivity,
 * which fills it, and PlaybackService, which moves through it. Every public method locks the
 * instance, so both see one consistent index.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the play queue and the position of the current track in it. Moving past either end wraps
 * round to the other.
 */
public final class TrackManager {
    private static final TrackManager INSTANCE = new TrackManager();
    private final List<Track> queue = new ArrayList<Track>();
    /**
     * 0 on an empty queue; otherwise between 0 and size - 1, since only setQueue and move change
     * it.
     */
    private int currentIndex;

    public static TrackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the queue and makes its first track the current one.
     */
    public synchronized void setQueue(final List<Track> tracks) {
        this.queue.clear();
        this.queue.addAll(tracks);
        this.currentIndex = 0;
    }

    public synchronized boolean isEmpty() {
        return this.queue.isEmpty();
    }

    /**
     * Null while the queue is empty.
     */
    public synchronized Track getCurrentTrack() {
        return this.queue.isEmpty() ? null : this.queue.get(this.currentIndex);
    }

    public synchronized Track moveToNext() {
        return this.move(1);
    }

    public synchronized Track moveToPrevious() {
        return this.move(-1);
    }

    private Track move(final int step) {
        if (!this.queue.isEmpty()) {
            // Adding size keeps the sum non-negative for a step of -1: at index 0 of three tracks,
            // (0 - 1 + 3) % 3 = 2, the last track.
            this.currentIndex = (this.currentIndex + step + this.queue.size()) % this.queue.size();
        }
        return this.getCurrentTrack();
    }
}
