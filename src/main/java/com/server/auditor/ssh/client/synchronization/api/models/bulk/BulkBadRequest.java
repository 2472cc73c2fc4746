/*
 * Gson model for one bulk-request error: the JSON "error" message plus an "object" naming the
 * failed item, exposed through null-safe getters on the outer class. Both classes are also
 * Parcelable; the outer parcel holds the message, then the nested object via writeValue, and the
 * nested parcel holds type, local id and remote id in that order, which each Parcel constructor
 * must read back identically.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BulkBadRequest implements Parcelable {

    @Expose
    @SerializedName("error")
    private String mErrorMessage;
    @Expose
    @SerializedName("object")
    private ProblematicObject mProblematicObject;

    /**
     * If "object" is absent from the JSON, this empty instance stays, so the getters give null
     * type and ids.
     */
    public BulkBadRequest() {
        mProblematicObject = new ProblematicObject();
    }

    public BulkBadRequest(Parcel source) {
        mErrorMessage = source.readString();
        // Must mirror writeValue in writeToParcel; the nested class's loader lets readValue locate
        // its CREATOR.
        mProblematicObject = (ProblematicObject) source.readValue(ProblematicObject.class.getClassLoader());
    }

    public static final Creator<BulkBadRequest> CREATOR = new Creator<BulkBadRequest>() {
        @Override
        public BulkBadRequest createFromParcel(Parcel source) {
            return new BulkBadRequest(source);
        }

        @Override
        public BulkBadRequest[] newArray(int size) {
            return new BulkBadRequest[size];
        }
    };

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Gives null only when no nested object is set; after a parcel round trip a missing id reads
     * as -1 instead.
     */
    public Long getLocalId() {
        return mProblematicObject != null ? mProblematicObject.getLocalId() : null;
    }

    public String getObjectType() {
        return mProblematicObject != null ? mProblematicObject.getObjectType() : null;
    }

    public Long getRemoteId() {
        return mProblematicObject != null ? mProblematicObject.getmRemoteId() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mErrorMessage);
        // A null nested object is written as an empty one, so once unparceled the field is never
        // null.
        dest.writeValue(mProblematicObject == null ? new ProblematicObject() : mProblematicObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    static class ProblematicObject implements Parcelable {

        @Expose
        @SerializedName("object_set")
        private String mObjectType;
        @Expose
        @SerializedName("local_id")
        private Long mLocalId;
        @Expose
        @SerializedName("id")
        private Long mRemoteId;

        public ProblematicObject() {
        }

        public ProblematicObject(Parcel source) {
            mObjectType = source.readString();
            // readLong returns a primitive, so an id written as -1 for null comes back as -1, not
            // null.
            mLocalId = source.readLong();
            mRemoteId = source.readLong();
        }

        public static final Creator<ProblematicObject> CREATOR = new Creator<ProblematicObject>() {
            @Override
            public ProblematicObject createFromParcel(Parcel source) {
                return new ProblematicObject(source);
            }

            @Override
            public ProblematicObject[] newArray(int size) {
                return new ProblematicObject[size];
            }
        };

        public Long getLocalId() {
            return mLocalId;
        }

        public String getObjectType() {
            return mObjectType;
        }

        public Long getmRemoteId() {
            return mRemoteId;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null type is written as "" and so reads back as an empty string.
            dest.writeString(TextUtils.isEmpty(mObjectType)
                    ? ""
                    : mObjectType);
            // Missing ids are written as -1
            dest.writeLong(mLocalId == null ? -1L : mLocalId);
            dest.writeLong(mRemoteId == null ? -1L : mRemoteId);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
