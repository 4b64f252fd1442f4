/*
 * Represents a user's network profile: a name, SSID, BSSID, key and security value, a timezone id,
 * a default flag, and both a local id and a server uuid. parseProfileJSONData builds one from a
 * JSON object, filling only the fields that object carries. The saved flag is separate from the
 * constructor fields and changes only through setSaved.
 */
package com.zalvavel.smartswitch.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class ProfileData {

    private int mId;
    private int mUserId;
    private String mName;
    private String mSSID;
    private String mBSSID;
    private String mKey;
    private int mSecurity;
    private int mUuid;
    private boolean mIsDefault = false;
    private String mTimezoneId;
    /**
     * No constructor sets this, so both new and parsed profiles start unsaved.
     */
    private boolean isSaved = false;

    public ProfileData() {
    }

    /**
     * The uuid is the server's profile id; the id is the local one.
     */
    public ProfileData(int id, int userId, String name, String ssid, String bssid, String key, int security, boolean isDefault, int uuid, String timezone) {
        mId = id;
        mUserId = userId;
        mName = name;
        mSSID = ssid;
        mBSSID = bssid;
        mKey = key;
        mSecurity = security;
        mIsDefault = isDefault;
        mUuid = uuid;
        mTimezoneId = timezone;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int mUserId) {
        this.mUserId = mUserId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String ssid) {
        this.mSSID = ssid;
    }

    public String getBSSID() {
        return mBSSID;
    }

    public void setBSSID(String bssid) {
        this.mBSSID = bssid;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }


    public int getSeurity() {
        return mSecurity;
    }

    public void setSecurity(int security) {
        this.mSecurity = security;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setDefault(boolean mIsDefault) {
        this.mIsDefault = mIsDefault;
    }

    public int getUuid() {
        return mUuid;
    }

    public void setUuid(int mUuid) {
        this.mUuid = mUuid;
    }

    public String getTimezoneId() {
        return mTimezoneId;
    }

    public void setTimezoneId(String mTimezoneId) {
        this.mTimezoneId = mTimezoneId;
    }

    /**
     * Builds a profile for userId from the keys ProfileName, Timezone, Default, ProfileId, SSID
     * and BSSID. It returns null when the name or timezone is missing, JSON null or empty, or when
     * a value can't be read as the type it needs.
     */
    public static ProfileData parseProfileJSONData(JSONObject profileJSONObj, int userId) {
        ProfileData tempProfile = null;
        try {
            String profileName = null, timezoneId = null, ssid = null, bssid = null;
            boolean isDefaultProfile = false;
            // Stays 0 when the JSON has no ProfileId; the value ends up as the uuid, not the local
            // id.
            int changedProfileId = 0;
            if (profileJSONObj.has("ProfileName") && !profileJSONObj.isNull("ProfileName")) {
                profileName = profileJSONObj.getString("ProfileName");
            }
            if (profileJSONObj.has("Timezone") && !profileJSONObj.isNull("Timezone")) {
                timezoneId = profileJSONObj.getString("Timezone");
            }

            if (!TextUtils.isEmpty(profileName) &&
                    !TextUtils.isEmpty(timezoneId)) {
                // Only the value 1 marks the profile as default; 0 or any other number leaves it
                // false, while a JSON null or a non-numeric value throws, so the method returns
                // null.
                if (profileJSONObj.has("Default")) {
                    int isDefault = profileJSONObj.getInt("Default");
                    isDefaultProfile = (isDefault == 1);
                }
                if(profileJSONObj.has("ProfileId")){
                    changedProfileId = profileJSONObj.getInt("ProfileId");
                }
                if(profileJSONObj.has("SSID") && !profileJSONObj.isNull("SSID")){
                    ssid = profileJSONObj.getString("SSID");
                }
                if(profileJSONObj.has("BSSID") && !profileJSONObj.isNull("BSSID")){
                    bssid = profileJSONObj.getString("BSSID");
                }
                // Local id -1, key null and security -1 fill the fields the JSON doesn't carry;
                // {"ProfileName":"Home","Timezone":"UTC"} yields uuid 0, null SSID and BSSID, and
                // not default.
                tempProfile = new ProfileData(-1, userId, profileName, ssid, bssid, null, -1, isDefaultProfile, changedProfileId, timezoneId);
            }
        } catch (Exception e) {
            // Every failure is printed and swallowed; the profile is built only as the last step,
            // so tempProfile is still null and callers must check for it.
            e.printStackTrace();
        }
        return tempProfile;
    }
}
