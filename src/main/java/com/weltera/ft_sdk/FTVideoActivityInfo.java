/*
 * Carries the settings for one support chat or video session between Android components and turns
 * them into request URLs for the web app. Fields are set through the public members and setGroup,
 * packed into a Parcel by writeToParcel, and rebuilt through CREATOR by the private Parcel
 * constructor, which must read them in the order they were written. chatURL and callWaitingURL
 * each start from baseURL, add fixed query parameters, then use addParam so that empty values are
 * left out. Both URLs take the target group from getGroup.
 */
package com.weltera.ft_sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.URLEncoder;

public class FTVideoActivityInfo implements Parcelable {

    /**
     * Kept private so that setGroup can turn null or empty input into "support"; it is read
     * through getGroup, where to_person_group_id takes precedence.
     */
    private String group = "support";
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public String appBuild = "";
    /**
     * Package-private, so only code in this package sets the device code that both URLs send.
     */
    String deviceCode = "";
    public String baseURL = "";
    public String companyCode = "";
    public String subCompanyCode = ""; // optional
    public String loadBalancerUrl = "";
    public String pushToken = "";
    public String note_id = "";
    public String to_person_group_id = "";
    public String room = "";
    public String video_request_id = "";
    public String authentication_key = "";
    /**
     * chatURL always sends the numeric fields, because Integer.toString never gives an empty
     * string; a default 0 goes out as "&offline=0".
     */
    public int offline = 0;
    public int offline_person_flow_id = 0;
    public String offline_note_id = "";

    public String userName = ""; //This is the external app's username
    public String meetingCode = "";
    public int termsVersionID = 0;
    public String callingCode = "";

    public FTVideoActivityInfo() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field in one method but not the other shifts every later value into the wrong
     * field.
     */
    private FTVideoActivityInfo(Parcel in) {
        baseURL = in.readString();
        companyCode = in.readString();
        subCompanyCode = in.readString();
        appBuild = in.readString();
        deviceCode = in.readString();
        loadBalancerUrl = in.readString();
        group = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        email = in.readString();
        pushToken = in.readString();
        note_id = in.readString();
        to_person_group_id = in.readString();
        room = in.readString();
        video_request_id = in.readString();
        authentication_key = in.readString();
        offline = in.readInt();
        offline_person_flow_id = in.readInt();
        offline_note_id = in.readString();
        userName = in.readString();
        meetingCode = in.readString();
        termsVersionID = in.readInt();
        callingCode = in.readString();
    }

    /**
     * Lets Android rebuild instances from a Parcel, for example when this object travels as an
     * Intent extra.
     */
    public static final Creator<FTVideoActivityInfo> CREATOR = new Creator<FTVideoActivityInfo>() {
        @Override
        public FTVideoActivityInfo createFromParcel(Parcel in) {
            return new FTVideoActivityInfo(in);
        }

        @Override
        public FTVideoActivityInfo[] newArray(int size) {
            return new FTVideoActivityInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(baseURL);
        dest.writeString(companyCode);
        dest.writeString(subCompanyCode);
        dest.writeString(appBuild);
        dest.writeString(deviceCode);
        dest.writeString(loadBalancerUrl);
        dest.writeString(group);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(pushToken);
        dest.writeString(note_id);
        dest.writeString(to_person_group_id);
        dest.writeString(room);
        dest.writeString(video_request_id);
        dest.writeString(authentication_key);
        dest.writeInt(offline);
        dest.writeInt(offline_person_flow_id);
        dest.writeString(offline_note_id);
        dest.writeString(userName);
        dest.writeString(meetingCode);
        dest.writeInt(termsVersionID);
        dest.writeString(callingCode);
    }

    /**
     * Builds the mobile chat page URL. baseURL is expected to carry no query string, since "?" is
     * appended right after it. The company code is lowercased, so "ABC" becomes
     * "company_code=abc". Name, username, email and push token are URL-encoded, while values
     * passed to addParam are appended as they are.
     */
    String chatURL() {
        StringBuilder builder = new StringBuilder();
        builder.append(baseURL);
        builder.append("?view_type=page&action=mobile_chat");
        builder.append("&app_api_version=");
        builder.append(3);
        builder.append("&company_code=");
        builder.append(companyCode.toLowerCase());
        builder.append("&device_type_id=");
        builder.append("1");
        builder.append("&device_code=");
        builder.append(deviceCode);
        builder.append("&debug=");
        builder.append(0);
        // to_group comes from getGroup, so when to_person_group_id is set, its value is sent both
        // here and as its own parameter further down.
        addParam(builder, "to_group", getGroup());
        if (!subCompanyCode.isEmpty()) {
            builder.append("&sub_company_code=");
            builder.append(subCompanyCode);
        }
        if (!userName.isEmpty()) {
            builder.append("&from_external_username=");
            builder.append(URLEncoder.encode(userName));
        }
        if (!firstName.isEmpty()) {
            builder.append("&from_first_name=");
            builder.append(URLEncoder.encode(firstName));
        }
        if (!lastName.isEmpty()) {
            builder.append("&from_last_name=");
            builder.append(URLEncoder.encode(lastName));
        }
        if (!email.isEmpty()) {
            builder.append("&from_email=");
            builder.append(URLEncoder.encode(email));
        }
        if (!pushToken.isEmpty()) {
            Log.d("FT_BUILD_URL", "We got a push token!!!");
            builder.append("&push_token=");
            builder.append(URLEncoder.encode(pushToken));
        }

        addParam(builder, "app_build", appBuild);
        addParam(builder, "note_id", note_id);
        addParam(builder, "to_person_group_id", to_person_group_id);
        addParam(builder, "room", room);
        addParam(builder, "video_request_id", video_request_id);
        addParam(builder, "authentication_key", authentication_key);
        addParam(builder, "offline", Integer.toString(offline));
        addParam(builder, "offline_person_flow_id", Integer.toString(offline_person_flow_id));
        addParam(builder, "offline_note_id", offline_note_id);
        addParam(builder, "meeting_code", meetingCode);
        addParam(builder, "terms_version_id", Integer.toString(termsVersionID));
        addParam(builder, "calling_code", callingCode);

        return builder.toString();
    }

    /**
     * Builds the call waiting screen URL. The to_person_group_id parameter is always present and
     * takes getGroup: with to_person_group_id empty and group "sales" it reads
     * "&to_person_group_id=sales", and with both empty it reads "support".
     */
    String callWaitingURL() {
        StringBuilder builder = new StringBuilder();
        builder.append(baseURL);
        builder.append("?view_type=page&action=mobile_call_waiting_screen");
        builder.append("&company_code=");
        builder.append(companyCode.toLowerCase());
        builder.append("&device_type_id=");
        builder.append("1");
        builder.append("&device_code=");
        builder.append(deviceCode);

        builder.append("&to_person_group_id=");
        builder.append(getGroup());

        addParam(builder, "meeting_code", meetingCode);
        addParam(builder, "authentication_key", authentication_key);

        return builder.toString();
    }

    /**
     * Appends "&key=value" only when both key and value are non-null and non-empty, so unset
     * optional fields leave no trace in the URL.
     */
    private void addParam(StringBuilder url, String key, String value) {
        if (key == null || value == null)
            return;
        if (key.isEmpty() || value.isEmpty())
            return;

        url.append("&");
        url.append(key);
        url.append("=");
        url.append(value);
    }

    /**
     * Resolves the group in priority order: to_person_group_id, then group, then "support", so the
     * result is never null or empty.
     */
    public String getGroup() {
        if (to_person_group_id != null && !to_person_group_id.isEmpty())
            return to_person_group_id;
        if (group != null && !group.isEmpty())
            return group;
        return "support";
    }

    /**
     * Null or empty input resets the group to "support" instead of clearing it.
     */
    public void setGroup(String group) {
        if (group == null || group.isEmpty())
            this.group = "support";
        else
            this.group = group;
    }
}
