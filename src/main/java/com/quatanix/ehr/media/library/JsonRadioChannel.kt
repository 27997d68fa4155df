/*
 * Holds one channel entry from the JSON catalog's data array; JsonSource turns its id, name,
 * description, image_url, stream_aac_url, color and flags into playable media metadata.
 */
package com.quatanix.ehr.media.library

class JsonRadioChannel {
    var id: Long = -1;
    var name: String = "";
    var stream_ehr_id: Long = -1;
    var image_url = "";
    var image_app_url = "";
    var image_app_header_url = "";
    var image_default_url = "";
    var stream_hls_url = "";
    var stream_aac_url = "";
    var stream_ogg_url = "";
    var stream_mp3_url = "";
    var color = "";
    var description = "";
    var position: Long = -1;
    var channel_url = "";
    /**
     * A missing key leaves this true; JsonSource adds 10 for it to the discNumber sum, so a
     * channel with all three flags true gets 111.
     */
    var is_top_channel = true;
    var is_live_radio = true;
    var is_stream = true;
    var now_playing:List<JsonNowPlaying> = ArrayList();
}
