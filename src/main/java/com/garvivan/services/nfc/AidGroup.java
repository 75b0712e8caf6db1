package com.garvivan.services.nfc;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

/**
 * This class represents an {@link OffHostService} AID Group.
 */
public class AidGroup implements Parcelable {
    /**
     * Selection Category
     */
    private final String mCategory;

    /**
     * Group Description
     */
    private final String mDescription;

    /**
     * AIDs of the group
     */
    private final ArrayList<String> mAids;

    /**
     * Constructor
     */
    AidGroup(String category, String description) {
        // Starts with an empty AID list, so getAids returns null until an AID is added.
        mCategory = category;
        mDescription = description;
        mAids = new ArrayList<>();
    }

    /**
     * Constructor
     * 
     * @param category the OffHostService type
     * @param description the description
     * @param aids ArrayList of AID
     */
    AidGroup(String category, String description, ArrayList<String> aids) {
        mCategory = category;
        mDescription = description;
        // The list is kept as given, not copied, so addNewAid and removeAid also change the
        // caller's list.
        mAids = aids;
    }

    /**
     * Returns the category of the AID group. Category supported are :
     * {@link OffHostService#CATEGORY_PAYMENT} and {@link OffHostService#CATEGORY_OTHER}.
     * 
     * @return the AID group category
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * Returns the description of the AID group.
     * 
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Removes an AID from the AID group. The AID format must be valid, else a
     * java.lang.IllegalArgumentException is thrown. A valid AID : - is an hexadecimal string
     * without space between 5 and 16 bytes (ie- 10 to 32 characters). - must contain an even
     * number of hexadecimal characters ( asteriks "*" is excluded).
     * 
     * @param Aid the aid to remove
     * @throws IllegalArgumentException is thrown if the AID is not valid.
     */
    public void removeAid(String Aid) throws IllegalArgumentException {
        if (!isValidAid(Aid)) {
            throw new IllegalArgumentException(
                    "An illegal or inappropriate argument");
        }
        // Removes only the first entry that matches exactly (case-sensitive). An AID not in the
        // group leaves it unchanged, with no error.
        mAids.remove(Aid);
    }

    /**
     * Adds a new AID. The AID format must be valid, else a
     * java.lang.IllegalArgumentException is thrown. A valid AID: - is an hexadecimal string
     * without space between 5 and 16 bytes (ie- 10 to 32 characters). - must contain an even
     * number of hexadecimal characters ( asteriks "*" is excluded).
     * 
     * @param Aid the aid to add
     * @throws IllegalArgumentException is thrown if the AID is not valid.
     */
    public void addNewAid(String Aid) throws IllegalArgumentException {
        if (!isValidAid(Aid)) {
            throw new IllegalArgumentException(
                    "An illegal or inappropriate argument");
        }
        // Duplicates are not checked, so adding the same AID twice stores it twice.
        mAids.add(Aid);
    }

    /**
     * Returns an array of AIDs of this group. null is returned if no AID.
     * 
     * @return AID list of the AID group
     */
    public String[] getAids() {
        // Returns null, not an empty array, when the group holds no AIDs. The array is a new copy,
        // so editing it does not change the group.
        String[] aids = null;
        if (!mAids.isEmpty()) {
            int length = mAids.size();
            if (length != 0) {
                aids = new String[length];
                for (int i = 0; i < length; i++) {
                    aids[i] = mAids.get(i);
                }
            }
        }
        return aids;
    }

    /**
     * Check the AID validity: 10 to 32 hexadecimal characters, optionally followed by "*",
     * with an even number of hexadecimal characters.
     */
    private boolean isValidAid(String aid) {
        boolean returnCode = false;
        // A null AID is rejected without logging.
        if (aid != null) {
            // The two length checks keep the count of hex characters even, with "*" counting as
            // one character. "A000000003*" (10 hex + "*", length 11) passes, but "A00000000*" (9
            // hex + "*", length 10) fails.
            if (aid.endsWith("*") && (aid.length() % 2) == 0) {
                Log.w(TAG, "AID " + aid
                        + " is not a valid AID.");
            } else if (!aid.endsWith("*") && (aid.length() % 2) != 0) {
                Log.w(TAG, "AID " + aid
                        + " is not a valid AID.");
            } else if (!aid.matches("[0-9A-Fa-f]{10,32}\\*?")) {
                Log.w(TAG, "AID " + aid
                        + " is not a valid AID.");
            } else {
                returnCode = true;
            }
        }
        return returnCode;
    }

    /**
     * Comparison method
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof AidGroup)) {
            return false;
        }
        AidGroup other = (AidGroup) o;
        // AIDs are compared by position, so groups with the same AIDs in a different order are not
        // equal.
        if (mAids != null) {
            if (mAids.size() != other.mAids.size()) {
                return false;
            }
            final int length = mAids.size();
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    if (!mAids.get(i).equals(other.mAids.get(i))) {
                        return false;
                    }

                }
            }
        }

        if (mCategory == null ? other.mCategory != null : !mCategory.equals(other.mCategory)) {
            return false;
        }

        if (mDescription == null ? other.mDescription != null
                : !mDescription.equals(other.mDescription)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = mAids != null ? mAids.hashCode() : 0;
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCategory);
        dest.writeString(mDescription);
        // The count goes first. createFromParcel reads it and reads the list only when the count
        // is positive, so both sides must change together.
        dest.writeInt(mAids.size());
        if (mAids.size() > 0) {
            dest.writeStringList(mAids);
        }
    }

    public static final Parcelable.Creator<AidGroup> CREATOR =
            new Parcelable.Creator<AidGroup>() {
        @Override
        public AidGroup createFromParcel(Parcel in) {
            String category = in.readString();
            String description = in.readString();

            // An empty list is used when no AIDs were written, so the group never ends up with a
            // null list.
            ArrayList<String> aid_arrayList = new ArrayList<>();
            final int length = in.readInt();
            if (length > 0) {
                in.readStringList(aid_arrayList);
            }
            return new AidGroup(category, description, aid_arrayList);
        }

        @Override
        public AidGroup[] newArray(int size) {
            return new AidGroup[size];
        }
    };

    /**
     * Log tag
     */
    private static String TAG = "AidGroup";
}
