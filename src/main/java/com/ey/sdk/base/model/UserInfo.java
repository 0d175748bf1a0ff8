/*
 * Plain holder of a user's uid, name, token and profile picture URI, each null until set.
 */
package com.ey.sdk.base.model;

public class UserInfo {
    private String uid;
    private String name;
    private String token;
    /**
     * Held as a string, not a Uri object.
     */
    private String profilePictureUri;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProfilePictureUri() {
        return profilePictureUri;
    }

    public void setProfilePictureUri(String profilePictureUri) {
        this.profilePictureUri = profilePictureUri;
    }

    @Override
    public String toString() {
        // Prints only uid and name, so logging the object leaves out the token and the picture
        // URI.
        return "UserInfo{uid='" + uid + "', name='" + name + "'}";
    }
}
