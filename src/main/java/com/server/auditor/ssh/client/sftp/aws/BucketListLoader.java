/*
 * Loads, off the main thread, the S3 buckets reachable with the access and secret key found in the
 * loader's Bundle. Each bucket with a known location is wrapped, together with the same keys, in a
 * HostBucketWrapper.
 */
package com.server.auditor.ssh.client.sftp.aws;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import java.util.ArrayList;
import java.util.List;

public class BucketListLoader extends AsyncTaskLoader<List<HostBucketWrapper>> {
    private String accessKey;
    private String secretKey;

    public BucketListLoader(Context context, Bundle args) {
        super(context);
        // Missing keys leave these fields null, and they are passed as they are to the credentials
        // and to every connection.
        accessKey = args.getString("access_key");
        secretKey = args.getString("secret_key");
    }

    @Override
    public List<HostBucketWrapper> loadInBackground() {
        return loadBuckets();
    }

    public List<HostBucketWrapper> loadBuckets() {
        BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
        try {
            AmazonS3Client s3Client = new AmazonS3Client(basicAWSCredentials);
            // Without the property the client keeps its default endpoint.
            if (System.getProperty("aws.s3.endpoint") != null) s3Client.setEndpoint(System.getProperty("aws.s3.endpoint"));
            List<Bucket> list = s3Client.listBuckets();

            List<HostBucketWrapper> hostBucketWrappers = new ArrayList<>();


            for (Bucket bucket : list) {
                // This costs one extra request per bucket. Buckets whose location is null or empty
                // are dropped, so the result can be shorter than the listing.
                String bucketLocation = s3Client.getBucketLocation(bucket.getName());
                if (!TextUtils.isEmpty(bucketLocation)) {
                    SftpFragment.S3Connection connection = new SftpFragment.S3Connection(accessKey, secretKey, bucket, bucketLocation);
                    hostBucketWrappers.add(new HostBucketWrapper(connection));
                }
            }

            return hostBucketWrappers;

        } catch (AmazonS3Exception e) {
            return null;
        }
    }
}
