// Stand-in for the login service's LoginData parcel (com.google.android.googleapps): the fields
// BackendStub reads and writes.
package com.google.android.googleapps;

import android.os.Parcel;
import android.os.Parcelable;

public class LoginData implements Parcelable {
    /** Every name here also exists in BackendStub.Status. */
    public enum Status {
        SUCCESS, ACCOUNT_DISABLED, BAD_USERNAME, BAD_REQUEST, CAPTCHA, LOGIN_FAIL, MISSING_APPS,
        NO_GMAIL, DELETED_GMAIL, NETWORK_ERROR, SERVER_ERROR
    }

    public String mUsername;
    public String mPassword;
    public String mSid;
    public int mFlags;
    public String mCaptchaToken;
    public String mCaptchaAnswer;
    public byte[] mCaptchaData;
    public String mJsonString;
    public Status mStatus;

    public LoginData() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUsername);
        out.writeString(mPassword);
        out.writeString(mSid);
        out.writeInt(mFlags);
        out.writeString(mCaptchaToken);
        out.writeString(mCaptchaAnswer);
        out.writeByteArray(mCaptchaData);
        out.writeString(mJsonString);
        out.writeString(mStatus == null ? null : mStatus.name());
    }

    public static final Parcelable.Creator<LoginData> CREATOR = new Parcelable.Creator<LoginData>() {
        public LoginData createFromParcel(Parcel in) {
            LoginData data = new LoginData();
            data.mUsername = in.readString();
            data.mPassword = in.readString();
            data.mSid = in.readString();
            data.mFlags = in.readInt();
            data.mCaptchaToken = in.readString();
            data.mCaptchaAnswer = in.readString();
            data.mCaptchaData = in.createByteArray();
            data.mJsonString = in.readString();
            String status = in.readString();
            data.mStatus = status == null ? null : Status.valueOf(status);
            return data;
        }

        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
