/*
 * Adapts an S3 connection into a Host, named after its bucket, so a bucket can travel wherever a
 * Host is used, including through a Parcel. The connection is written after the Host's own fields,
 * and the Parcel constructor reads them back in the same order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment.S3Connection;

public class HostBucketWrapper extends Host {

    private S3Connection mS3Connection;

    protected HostBucketWrapper(Parcel in) {
        super(in);
        // Must come after super(in) has consumed the Host fields; a null written by a name-only
        // wrapper reads back as null.
        this.mS3Connection = in.readParcelable(S3Connection.class.getClassLoader());
    }

    public HostBucketWrapper(S3Connection s3Connection) {
        super(s3Connection.getBucket().getName());
        mS3Connection = s3Connection;
    }

    public HostBucketWrapper(String name) {
        // Leaves mS3Connection null, so getS3Connection returns null for wrappers built this way.
        super(name);
    }

    @Override
    public ConnectionType getType() {
        // Reports none whether or not an S3 connection is held.
        return ConnectionType.none;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the Host fields to match the read order in the Parcel constructor.
        dest.writeParcelable(mS3Connection, flags);
    }

    public S3Connection getS3Connection() {
        return mS3Connection;
    }

    public static final Parcelable.Creator<HostBucketWrapper> CREATOR =
            new Parcelable.Creator<HostBucketWrapper>() {
        @Override
        public HostBucketWrapper createFromParcel(Parcel in) {
            return new HostBucketWrapper(in);
        }

        @Override
        public HostBucketWrapper[] newArray(int n) {
            return new HostBucketWrapper[n];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
