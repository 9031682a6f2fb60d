/*
 * A plain mutable holder for one track's data. MainActivity fills id, title, genre and source from
 * resources, and PlaybackService copies every field into the session metadata that listeners read
 * back.
 */
package unnamed;

/**
 * One entry of the play queue. Positions and durations are in milliseconds.
 */
public class Track {
    private long id;
    private String title;
    private String genre;
    /**
     * MainActivity leaves this at 0, so the published position starts at 0.
     */
    private long currentPosition;
    /**
     * Also 0 for tracks built by MainActivity, which doesn't set it.
     */
    private long duration;
    /**
     * A URI string that PlaybackService parses and hands to MediaPlayer as its data source.
     */
    private String source;
    /**
     * Null for tracks from MainActivity; PlaybackService still puts it into the metadata.
     */
    private String artwork;

    public long getId() {
        return this.id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getGenre() {
        return this.genre;
    }

    public void setGenre(final String genre) {
        this.genre = genre;
    }

    public long getCurrentPosition() {
        return this.currentPosition;
    }

    public void setCurrentPosition(final long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getArtwork() {
        return this.artwork;
    }

    public void setArtwork(final String artwork) {
        this.artwork = artwork;
    }
}
