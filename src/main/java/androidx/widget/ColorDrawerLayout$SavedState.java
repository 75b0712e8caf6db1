/*
 * Carries a drawer layout's open state, lock modes, gravities and offset across a save-and-restore
 * by writing them into a Parcel after the superclass state and reading them back in the same
 * order.
 */
package androidx.widget;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public class ColorDrawerLayout$SavedState extends AbsSavedState {
    /**
     * Parcelable requires this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int openState = 0;
    int lockState;
    int leftGravity;
    int rightGravity;
    int startLockMode;
    int endLockMode;
    float offset;

    public ColorDrawerLayout$SavedState(Parcel in, ClassLoader classLoader) {
        super(in, classLoader);
        // Reads must match the writes in writeToParcel field for field, or every later value
        // shifts.
        openState = in.readInt();
        lockState = in.readInt();
        leftGravity = in.readInt();
        rightGravity = in.readInt();
        startLockMode = in.readInt();
        endLockMode = in.readInt();
        offset = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(openState);
        out.writeInt(lockState);
        out.writeInt(leftGravity);
        out.writeInt(rightGravity);
        out.writeInt(startLockMode);
        out.writeInt(endLockMode);
        // The float offset is written last, matching the final read.
        out.writeFloat(offset);
    }
}
