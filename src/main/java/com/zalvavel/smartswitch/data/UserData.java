/*
 * Holds the stored account fields, set once in the constructor and read through getters.
 */
package com.zalvavel.smartswitch.data;

/**
 * The signed-in account as stored in the local database: row id, user name, the password the
 * server returned, e-mail address and server region.
 */
public class UserData {
    /**
     * The local database row id, which is what the fragments pass around as the current user id.
     */
    private int mId;
    private String mUsername;
    private String mPassword;
    private String mEmailAddress;
    private int mRegion;

    public UserData(int id, String username, String password, String email, int region) {
        mId = id;
        mUsername = username;
        mPassword = password;
        mEmailAddress = email;
        mRegion = region;
    }

    public int getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Returned as stored; the add-device screen sends it as is in its server calls.
     */
    public String getPassword() {
        return mPassword;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    /**
     * Server region (1-based), the argument of getServerUrl.
     */
    public int getRegion() {
        return mRegion;
    }
}
