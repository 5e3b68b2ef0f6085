/*
 * Holds one contact parsed from JSON. decode walks the payload's contacts array and builds each
 * entry through the private constructor, which requires name, person_group_id, picture, status and
 * titles. getStatus maps the raw status text to available, busy or unavailable, and toString
 * formats the contact using that mapped status.
 */
package com.weltera.ft_sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FT_Contact {

    private String mName;
    private int mPersonGroupId;
    private String mPicture;
    /**
     * Raw text from the payload; getStatus normalises it on every call.
     */
    private String mStatus;
    private final List<String> mTitles = new ArrayList<>();

    private FT_Contact(JSONObject json) throws JSONException {

        this.mName = json.getString("name");
        this.mPersonGroupId = json.getInt("person_group_id");
        this.mPicture = json.getString("picture");
        this.mStatus = json.getString("status");

        JSONArray jsonArray = json.getJSONArray("titles");
        for (int i = 0; i < jsonArray.length(); i++) {
            mTitles.add(jsonArray.getString(i));
        }

    }

    public String getName() {
        return this.mName;
    }

    public int getPersonGroupId() {
        return this.mPersonGroupId;
    }

    public String getPicture() {
        return this.mPicture;
    }

    /**
     * Exact, case-sensitive match: "Available" or "available" gives available, "Video Chat" or
     * "busy" gives busy, and anything else, e.g. "AVAILABLE", gives unavailable.
     */
    public String getStatus() {
        switch (this.mStatus) {
            case "Available":
            case "available":
                return "available";
            case "Video Chat":
            case "busy":
                return "busy";
            case "Logout":
            case "Not Available":
            case "Outgoing":
            case "On Break":
            case "unavailable":
            default:
                return "unavailable";
        }
    }

    /**
     * Returns the contact's own list rather than a copy, so changes made by callers show up in
     * this contact.
     */
    public List<String> getTitles() {
        return this.mTitles;
    }

    @Override
    public String toString() {
        // Leaves out the group id; with titles A and B this yields {name: "N",  picture: "p",
        // status: "busy", [A, B ] }, and with no titles the bracketed part is skipped.
        String compiled = "{name: \"" + getName() + "\",  picture: \"" + getPicture() + "\", status: \"" + getStatus() + "\"";

        if(mTitles.size() > 0)
        {
            compiled += ", [";
            for(int i = 0; i < mTitles.size(); i++) {
                if(i != 0)
                    compiled += ", ";
                compiled += mTitles.get(i);
            }
            compiled += " ]";
        }

        compiled += " }";

        return compiled;
    }

    /**
     * One entry that fails to parse throws out of decode, so no partial list is returned.
     */
    static List<FT_Contact> decode(JSONObject payload) throws JSONException {
        JSONArray contactsJsonArray = payload.getJSONArray("contacts");
        List<FT_Contact> list = new ArrayList<>();

        for(int i = 0; i < contactsJsonArray.length(); i++) {

            JSONObject contactJson = contactsJsonArray.getJSONObject(i);
            FT_Contact contact = new FT_Contact(contactJson);
            list.add(contact);
        }

        return list;
    }

}
