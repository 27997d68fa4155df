/*
 * Realm record for an app user, keyed by an int localId and also carrying a string id. It holds a
 * login flag, profile fields, contact details, and connectedProfiles and songsArray, both stored
 * as plain strings. The static canVote combines these fields into a single eligibility check. The
 * gender, birthday, locationId and id columns come from Migration steps, so changes to them must
 * be matched there.
 */
package com.quatanix.ehr.database;

import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject {

    /**
     * Primary key within the Realm, kept apart from the string id field.
     */
    @PrimaryKey
    private int localId;

    private String id;

    private boolean isLogged;

    private String imageUrl;

    private String fullName;
    private String gender;
    private String birthday;
    /**
     * canVote treats 0 or any negative value as not set.
     */
    private long locationId;

    private String email;
    private String phone;

    private String connectedProfiles;
    private String songsArray;

   /**
    * Returns true only for a non-null, logged-in user whose birthday, full name, email, phone and
    * gender are all non-empty and whose locationId is above 0. TextUtils.isEmpty counts both null
    * and "" as empty. Example: a logged-in user with every text field filled but locationId 0 gets
    * false.
    */
   public static boolean canVote(User user){
       return user != null && user.isLogged() && !TextUtils.isEmpty(user.getBirthday())
               && !TextUtils.isEmpty(user.getFullName()) && !TextUtils.isEmpty(user.getEmail()) && !TextUtils.isEmpty(user.getPhone()) &&
               !TextUtils.isEmpty(user.getGender()) && user.getLocationId() > 0;
   }

    public User() {
    }

    public String getConnectedProfiles() {
        return connectedProfiles;
    }

    public void setConnectedProfiles(String connectedProfiles) {
        this.connectedProfiles = connectedProfiles;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isLogged() {
        return isLogged;
    }

    public String getSongsArray() {
        return songsArray;
    }

    public void setSongsArray(String songsArray) {
        this.songsArray = songsArray;
    }

    /**
     * The setter is named setIsLogged while the getter is isLogged, both backed by the isLogged
     * field.
     */
    public void setIsLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
