/*
 * Mutable holder for one song's data: ids, display strings, a set of link strings, a comment
 * count, a length, a like value and a lyrics flag. Each field has a plain getter and setter with
 * no validation or copying, so the object holds exactly what was last set. Fields never set keep
 * Java defaults: 0 for the ints, 0.0 for length, false for lyrics and null for every String.
 */
package com.quatanix.ehr.objects;

public class SongMeta {
    /**
     * Song id, an int that reads 0 when never set.
     */
    private int id;
    private String song_url;
    private String artist_url;
    private String preview_url;
    private String song_image_url;
    private String artist_image_url;
    private String comments_url;
    /**
     * Held as a separate int and not derived from comments_url.
     */
    private int comments_count;
    private String song_artist;
    private String song_name;
    /**
     * Stored as a double, so fractional values survive; no unit or range is enforced here.
     */
    private double length;
    private String lyrics_url;
    private String share_text;
    private String spotify_id;
    private String itunes_id;
    /**
     * A plain int read back unchanged by getLiked_unix, and 0 when never set.
     */
    private int liked_unix;

    /**
     * These two link strings are kept apart from spotify_id and itunes_id, so setting an id does
     * not fill its link, or the reverse.
     */
    private String itunes_url;
    private String spotify_url;

    /**
     * Independent of lyrics_url: the flag and the URL are stored separately, so either can be set
     * without the other.
     */
    private boolean lyrics;

    /**
     * Uses the is prefix instead of get, as is usual for boolean bean properties.
     */
    public boolean isLyrics() {
        return lyrics;
    }

    public void setLyrics(boolean lyrics) {
        this.lyrics = lyrics;
    }

    public String getSpotify_url() {
        return spotify_url;
    }

    public void setSpotify_url(String spotify_url) {
        this.spotify_url = spotify_url;
    }

    public String getItunes_url() {
        return itunes_url;
    }

    public void setItunes_url(String itunes_url) {
        this.itunes_url = itunes_url;
    }

    public int getLiked_unix() {
        return liked_unix;
    }

    public void setLiked_unix(int liked_unix) {
        this.liked_unix = liked_unix;
    }

    public String getShare_text() {
        return share_text;
    }

    public void setShare_text(String share_text) {
        this.share_text = share_text;
    }

    public String getLyrics_url() {
        return lyrics_url;
    }

    public void setLyrics_url(String lyrics_url) {
        this.lyrics_url = lyrics_url;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSong_url() {
        return song_url;
    }

    public void setSong_url(String song_url) {
        this.song_url = song_url;
    }

    public String getArtist_url() {
        return artist_url;
    }

    public void setArtist_url(String artist_url) {
        this.artist_url = artist_url;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }

    public String getSong_image_url() {
        return song_image_url;
    }

    public void setSong_image_url(String song_image_url) {
        this.song_image_url = song_image_url;
    }

    public String getArtist_image_url() {
        return artist_image_url;
    }

    public void setArtist_image_url(String artist_image_url) {
        this.artist_image_url = artist_image_url;
    }

    public String getComments_url() {
        return comments_url;
    }

    public void setComments_url(String comments_url) {
        this.comments_url = comments_url;
    }

    public int getComments_count() {
        return comments_count;
    }

    public void setComments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    public String getSong_artist() {
        return song_artist;
    }

    public void setSong_artist(String song_artist) {
        this.song_artist = song_artist;
    }

    public String getSong_name() {
        return song_name;
    }

    public void setSong_name(String song_name) {
        this.song_name = song_name;
    }

    public String getSpotify_id() {
        return spotify_id;
    }

    public void setSpotify_id(String spotify_id) {
        this.spotify_id = spotify_id;
    }

    public String getItunes_id() {
        return itunes_id;
    }

    public void setItunes_id(String itunes_id) {
        this.itunes_id = itunes_id;
    }
}
