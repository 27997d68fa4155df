/*
 * Plain mutable holder for one radio channel: an int id and stream id, name, colour and
 * description strings, several image URLs, four stream URLs and an array of SongMeta entries.
 * Every field has a matching getter and setter that neither copy nor check, so the class keeps no
 * invariants of its own and whatever fills it decides which fields are present. Unset ints read 0,
 * and unset strings and the array read null, so callers must null-check before use.
 */
package com.quatanix.ehr.objects;

public class RadioChannel {
    private int id;
    private String name;
    private int stream_id;
    private String image_url;
    private String image_app_url;
    private String image_app_header_url;
    private String image_default_url;
    private String color;
    private String description;
    /**
     * Stays null until setNow_playing is called; the getter hands out this same array, so changes
     * made through it show up in the channel.
     */
    private SongMeta [] now_playing;

    /**
     * Each of the four stream strings is set on its own; nothing here requires any of them or
     * chooses between them.
     */
    private String stream_mp3;
    private String stream_aac;
    private String stream_ogg;
    private String stream_hls;

    public String getStream_mp3() {
        return stream_mp3;
    }

    public void setStream_mp3(String stream_mp3) {
        this.stream_mp3 = stream_mp3;
    }

    public String getImage_default_url() {
        return image_default_url;
    }

    public void setImage_default_url(String image_default_url) {
        this.image_default_url = image_default_url;
    }

    public String getStream_hls() {
        return stream_hls;
    }

    public void setStream_hls(String stream_hls) {
        this.stream_hls = stream_hls;
    }

    public String getStream_aac() {
        return stream_aac;
    }

    public void setStream_aac(String stream_aac) {
        this.stream_aac = stream_aac;
    }

    public String getStream_ogg() {
        return stream_ogg;
    }

    public void setStream_ogg(String stream_ogg) {
        this.stream_ogg = stream_ogg;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStream_id() {
        return stream_id;
    }

    public void setStream_id(int stream_id) {
        this.stream_id = stream_id;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getImage_app_url() {
        return image_app_url;
    }

    public void setImage_app_url(String image_app_url) {
        this.image_app_url = image_app_url;
    }

    public String getImage_app_header_url() {
        return image_app_header_url;
    }

    public void setImage_app_header_url(String image_app_header_url) {
        this.image_app_header_url = image_app_header_url;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SongMeta[] getNow_playing() {
        return now_playing;
    }

    public void setNow_playing(SongMeta[] now_playing) {
        this.now_playing = now_playing;
    }
}
