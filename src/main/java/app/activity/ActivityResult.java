/*
 * Carries an activity's result code and optional Intent across a Parcel. writeToParcel writes the
 * code, then a presence flag of 0 or 1, then the Intent only when the flag is 1. The Parcel
 * constructor reads in exactly that order, so a change to one side breaks the other.
 */
package app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

// resultCode mirrors the Activity.RESULT_* constants; data may be null.
public final class ActivityResult implements Parcelable {
    public final int resultCode;
    public final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public ActivityResult(Parcel in) {
        // Java evaluates arguments left to right, so resultCode is read before the presence flag,
        // which matches the write order.
        this(in.readInt(),
                in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in));
    }

    public String toString() {
        return "ActivityResult{resultCode="
                + (resultCode == Activity.RESULT_OK ? "RESULT_OK"
                        : resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED"
                                : String.valueOf(resultCode))
                + ", data=" + data + "}";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<ActivityResult> CREATOR = new Parcelable.Creator<ActivityResult>() {
        public ActivityResult createFromParcel(Parcel in) {
            return new ActivityResult(in);
        }

        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
}
