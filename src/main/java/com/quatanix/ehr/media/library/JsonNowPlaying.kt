/*
 * Holds one now-playing track entry that Gson fills from JSON keys of the same names; keys missing
 * from the JSON leave -1, empty text or true.
 */
package com.quatanix.ehr.media.library

class JsonNowPlaying{
    var id:Long = -1;
    var AirTime_unix:Long = -1;
    var song_url:String = ""
    var artist_url:String = ""
    var preview_url:String = ""
    var comments_url:String = ""
    var song_image_url:String = ""
    var song_image_thumb_url:String = ""
    var comments_count = -1L
    var song_artist:String = ""
    var song_name:String = ""
    var itunes_url:String = ""
    var spotify_url:String = ""
    var itunes_id = ""
    var spotify_id = ""
    var lyrics = true
    var artist_twitter = ""
    var share_text = ""
}
