/*
 * Holds a name and a value as given, null included; nothing here encodes or checks them.
 */
package com.zalvavel.smartswitch.data;

/**
 * One form field or HTTP header for HttpMgr.
 */
public class NameValuePair {
    private String mName;
    private String mValue;

    public NameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
