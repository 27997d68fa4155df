/*
 * Turns JSON response strings into RadioChannel, SongMeta and Contest objects. Every parser
 * catches JSONException, logs it and returns what it had built so far: a partial or empty list, a
 * SongMeta with whatever fields were already set, or an array with null slots, or null if no array
 * was allocated. The three song parsers set mostly the same SongMeta fields and pass string fields
 * through optString, which turns a JSON null into "". Apart from parseSongsInfo, which reads a
 * bare array, a body is used only when its "status" equals "ok".
 */
package com.quatanix.ehr.util;

import android.text.TextUtils;
import android.util.Log;

import com.quatanix.ehr.database.Contest;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.objects.SongMeta;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {




    public static List<RadioChannel> parseChannels(String json){
        List<RadioChannel> channels = new ArrayList<>();
        try {
            JSONObject allResponse = new JSONObject(json);
           String status =  allResponse.optString("status");
           // Any status other than "ok", including a missing one, returns the empty list without
           // reading "data".
           if(!TextUtils.isEmpty(status) && status.equals("ok")){
               // A missing "data" array throws and is caught, giving an empty list.
               JSONArray array = allResponse.getJSONArray("data");
               for(int i =0; i<array.length();i++){
                   // A non-object element throws, which stops the loop; stations added before it
                   // stay in the returned list.
                   JSONObject stationObject = array.getJSONObject(i);
                   RadioChannel station = new RadioChannel();
                   station.setId(stationObject.optInt("id"));
                   // Station strings use JSONObject.optString itself, not the helper below, so a
                   // JSON null arrives as the text null and a missing key as "".
                   station.setName(stationObject.optString("name"));
                   station.setStream_id(stationObject.optInt("stream_ehr_id"));
                   station.setImage_url(stationObject.optString("image_url"));
                   station.setImage_app_url(stationObject.optString("image_app_url"));
                   station.setImage_app_header_url(stationObject.optString("image_app_header_url"));
                   station.setColor(stationObject.optString("color"));
                   station.setDescription(stationObject.optString("description"));
                   station.setStream_aac(stationObject.optString("stream_aac_url"));
                   station.setStream_hls(stationObject.optString("stream_hls_url"));
                   station.setStream_ogg(stationObject.optString("stream_ogg_url"));
                   station.setStream_mp3(stationObject.optString("stream_mp3_url"));
                   station.setImage_default_url(stationObject.optString("image_default_url"));

                   JSONArray now_playing_array = stationObject.optJSONArray("now_playing");
                   SongMeta[] currentSongs = null;

                   // A missing or empty now_playing leaves currentSongs null, and setNow_playing
                   // is then skipped, so the station keeps its default.
                   if(now_playing_array != null && now_playing_array.length() > 0){
                       currentSongs = new SongMeta[now_playing_array.length()];
                       for(int j = 0; j< now_playing_array.length(); j++){
                           JSONObject song = now_playing_array.getJSONObject(j);
                           SongMeta songMeta = new SongMeta();
                           songMeta.setId(song.optInt("id"));
                           // optDouble yields NaN when AirTime_unix is absent or not numeric.
                           songMeta.setLength(song.optDouble("AirTime_unix"));
                           songMeta.setSong_url(optString(song,"song_url"));
                           songMeta.setArtist_url(optString(song,"artist_url"));
                           songMeta.setPreview_url(optString(song,"preview_url"));
                           songMeta.setSong_image_url(optString(song,"song_image_url"));
                           songMeta.setArtist_image_url(optString(song,"artist_image_url"));
                           songMeta.setComments_url(optString(song,"comments_url"));
                           songMeta.setComments_count(song.optInt("comments_count"));
                           songMeta.setSong_artist(optString(song,"song_artist"));
                           songMeta.setSong_name(optString(song,"song_name"));
                           songMeta.setItunes_id(optString(song,"itunes_id"));
                           songMeta.setSpotify_id(optString(song,"spotify_id"));
                           songMeta.setLyrics_url(optString(song,"lyrics_url"));
                           songMeta.setShare_text(optString(song,"share_text"));
                           songMeta.setSpotify_url(optString(song,"spotify_url"));
                           songMeta.setItunes_url(optString(song,"itunes_url"));
                           songMeta.setLyrics(song.optBoolean("lyrics"));
                           currentSongs[j] = songMeta;
                       }
                   }
                   if(currentSongs != null)
                   station.setNow_playing(currentSongs);
                   channels.add(station);

               }
           }
        } catch (JSONException e) {
            // Concatenating " " keeps the logged message a non-null string even when getMessage
            // returns null.
            Log.e("parseChannels", e.getMessage() + " ");
        }
        return channels;
    }

    /**
     * Always returns a SongMeta; if the status is not "ok" or "data" is missing, every field keeps
     * its default.
     */
    public static SongMeta parseSongInfo(String json){
        SongMeta songMeta = new SongMeta();
        try {
            JSONObject allResponse = new JSONObject(json);
            String status =  allResponse.optString("status");
            if(status != null && status.equals("ok")){
                JSONObject song = allResponse.getJSONObject("data");
                songMeta.setId(song.optInt("id"));
                songMeta.setLength(song.optDouble("AirTime_unix"));
                songMeta.setSong_url(optString(song,"song_url"));
                songMeta.setArtist_url(optString(song,"artist_url"));
                songMeta.setPreview_url(optString(song,"preview_url"));
                songMeta.setSong_image_url(optString(song,"song_image_url"));
                songMeta.setArtist_image_url(optString(song,"artist_image_url"));
                songMeta.setComments_url(optString(song,"comments_url"));
                songMeta.setComments_count(song.optInt("comments_count"));
                songMeta.setSong_artist(optString(song,"song_artist"));
                songMeta.setSong_name(optString(song,"song_name"));
                songMeta.setItunes_id(optString(song,"itunes_id"));
                songMeta.setSpotify_id(optString(song,"spotify_id"));
                songMeta.setLyrics_url(optString(song,"lyrics_url"));
                songMeta.setShare_text(optString(song,"share_text"));
                // Unlike the now_playing songs in parseChannels, this parser also reads
                // liked_unix.
                songMeta.setLiked_unix(song.optInt("liked_unix"));
                songMeta.setSpotify_url(optString(song,"spotify_url"));
                songMeta.setItunes_url(optString(song,"itunes_url"));
                songMeta.setLyrics(song.optBoolean("lyrics"));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  songMeta;
    }

    /**
     * Unlike the other parsers, this uses strict getters, so a missing status or a missing field
     * throws instead of defaulting.
     */
    public static List<Contest> parseContests(String json){
        List<Contest> contests = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(json);
            String status = object.getString("status");
            if(status.equals("ok")){
                JSONArray array = object.getJSONArray("data");
                for(int i = 0; i<array.length(); i++){
                    Contest contest = new Contest();
                    JSONObject c_object = array.getJSONObject(i);
                    // If contest i lacks any of id, name, image_url or url, parsing stops there:
                    // with three contests and the second missing url, only the first is returned.
                    contest.setId(c_object.getInt("id"));
                    contest.setName(c_object.getString("name"));
                    contest.setImageUrl(c_object.getString("image_url"));
                    contest.setUrl(c_object.getString("url"));
                    contests.add(contest);
                }
            }

        } catch (JSONException e) {
            Log.e("parseContests", e.getMessage() + " ");
        }
        return contests;
    }

    /**
     * Expects a top-level JSON array with no status wrapper; if the text does not parse as an
     * array, the result is null.
     */
    public static SongMeta[] parseSongsInfo(String json){
        SongMeta[] songMetas = null;
        try {
            JSONArray allResponse = new JSONArray(json);
            // The array is sized before the loop, so an element that throws leaves null slots:
            // three elements with the second not an object give [song, null, null].
            songMetas = new SongMeta[allResponse.length()];
            for(int i =0; i<allResponse.length(); i++){
                SongMeta songMeta = new SongMeta();
                JSONObject song = allResponse.getJSONObject(i);
                songMeta.setId(song.optInt("id"));
                songMeta.setLiked_unix(song.optInt("liked_unix"));
                songMeta.setLength(song.optDouble("AirTime_unix"));
                songMeta.setSong_url(optString(song,"song_url"));
                songMeta.setArtist_url(optString(song,"artist_url"));
                songMeta.setPreview_url(optString(song,"preview_url"));
                songMeta.setSong_image_url(optString(song,"song_image_url"));
                songMeta.setArtist_image_url(optString(song,"artist_image_url"));
                songMeta.setComments_url(optString(song,"comments_url"));
                songMeta.setComments_count(song.optInt("comments_count"));
                songMeta.setSong_artist(optString(song,"song_artist"));
                songMeta.setSong_name(optString(song,"song_name"));
                songMeta.setItunes_id(optString(song,"itunes_id"));
                songMeta.setSpotify_id(optString(song,"spotify_id"));
                songMeta.setLyrics_url(optString(song,"lyrics_url"));
                songMeta.setShare_text(optString(song,"share_text"));
                songMeta.setSpotify_url(optString(song,"spotify_url"));
                songMeta.setItunes_url(optString(song,"itunes_url"));
                songMeta.setLyrics(song.optBoolean("lyrics"));
                songMetas[i] = songMeta;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return songMetas;
    }


    /**
     * A missing key gives "" through optString's default, and the literal text "null" is also
     * mapped to "", including a real string value "null".
     */
    private static String optString(JSONObject jsonObject, String key){
        String parsed = jsonObject.optString(key);
        String string = "";
        if(parsed != null){
            if(!parsed.equals("null")){
                string = parsed;
            }
        }
        return string;
    }

}
