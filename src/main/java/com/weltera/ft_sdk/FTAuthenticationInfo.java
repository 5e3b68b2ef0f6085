package com.weltera.ft_sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user a caller asks FT_MobileWebService to authenticate, sent as the "info" extra of the
 * AUTHENTICATE_USER broadcast. Fields left empty are reported as missing in the failure
 * broadcast.
 */
public class FTAuthenticationInfo implements Parcelable {

    /**
     * These start as empty strings, but a null written to the parcel reads back as null.
     */
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String external_person_id = "";

    public FTAuthenticationInfo() {}

    /**
     * The fields must be read in the same order writeToParcel writes them. Reordering either side
     * swaps the values.
     */
    private FTAuthenticationInfo(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        external_person_id = in.readString();
    }

    public static final Creator<FTAuthenticationInfo> CREATOR = new Creator<FTAuthenticationInfo>() {
        @Override
        public FTAuthenticationInfo createFromParcel(Parcel in) {
            return new FTAuthenticationInfo(in);
        }

        @Override
        public FTAuthenticationInfo[] newArray(int size) {
            return new FTAuthenticationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(external_person_id);
    }
}
