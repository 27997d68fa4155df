/*
 * Contest is parcelled by writeToParcel as an int followed by three strings: id, name, imageUrl
 * and url. The Parcel constructor reads them back in the same order, and Android rebuilds
 * instances through CREATOR.
 */
package com.quatanix.ehr.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One contest of the profile's contests pager, as parsed from the contests feed; passed to
 * SingleContestFragment as a Parcelable argument.
 */
public class Contest implements Parcelable {

    private int id;
    private String name;
    private String imageUrl;
    private String url;

    public Contest() {
    }

    /**
     * The reads must follow the exact order and types of writeToParcel; if one side changes
     * without the other, the fields are read wrongly.
     */
    protected Contest(Parcel in) {
        id = in.readInt();
        name = in.readString();
        imageUrl = in.readString();
        url = in.readString();
    }

    /**
     * Android looks up a public static field named CREATOR to unparcel this type.
     */
    public static final Creator<Contest> CREATOR = new Creator<Contest>() {
        @Override
        public Contest createFromParcel(Parcel in) {
            return new Contest(in);
        }

        @Override
        public Contest[] newArray(int size) {
            return new Contest[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeString(url);
    }
}
