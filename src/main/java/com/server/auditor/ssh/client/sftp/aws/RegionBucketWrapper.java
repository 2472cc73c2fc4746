/*
 * Pairs a region name with an S3 Bucket so the two can pass through a Parcel as one object, for
 * example inside an Intent or Bundle.
 */
package com.server.auditor.ssh.client.sftp.aws;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.services.s3.model.Bucket;

public class RegionBucketWrapper implements Parcelable {
    private String mRegion;
    private Bucket mBucket;

    protected RegionBucketWrapper(Parcel in) {
        mRegion = in.readString();
        // The read order must match writeToParcel: first the region, then the bucket.
        mBucket = (Bucket) in.readSerializable();
    }

    public RegionBucketWrapper(String region, Bucket bucket) {
        mRegion = region;
        mBucket = bucket;
    }

    public static final Creator<RegionBucketWrapper> CREATOR = new Creator<RegionBucketWrapper>() {
        @Override
        public RegionBucketWrapper createFromParcel(Parcel in) {
            return new RegionBucketWrapper(in);
        }

        @Override
        public RegionBucketWrapper[] newArray(int size) {
            return new RegionBucketWrapper[size];
        }
    };

    public Bucket getBucket() {
        return mBucket;
    }

    public String getRegion() {
        return mRegion;
    }

    @Override
    public int describeContents() {
        // Returns 0 because neither field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRegion);
        // The bucket is written as a Serializable object, not flattened field by field.
        dest.writeSerializable(mBucket);
    }
}
