/*
 * Chooses what AwsS3Fragment's container shows, based on the activity-scoped
 * AwsCredentialsViewModel. If either key is empty, it shows the AwsImportFragment credentials
 * form. Otherwise it lists S3 buckets with those keys on an IO thread, shows AwsBucketsFragment on
 * success and falls back to the form on any error. Both children receive the same accountListener.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.Observable;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;

public class AwsS3Fragment extends Fragment {

    /**
     * Set only by newInstance and not stored in the arguments, so a fragment recreated by the
     * system has it null.
     */
    private HostListFragment.BucketSelectionListener accountListener;
    private AwsCredentialsViewModel credentialsViewModel;

    public static AwsS3Fragment newInstance(@NonNull HostListFragment.BucketSelectionListener accountListener) {
        AwsS3Fragment fragment = new AwsS3Fragment();
        fragment.accountListener = accountListener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same activity-scoped instance that the import form reads and writes.
        credentialsViewModel = ViewModelProviders.of(getActivity()).get(AwsCredentialsViewModel.class);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.s3_buckets_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String accessKey = (String) credentialsViewModel.getAccessKey().getValue();
        String secretKey = (String) credentialsViewModel.getSecretKey().getValue();
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            showCredentialsFallback();
        } else {
            // Listing buckets checks that the stored credentials still work
            Observable.just(new BasicAWSCredentials(accessKey, secretKey))
                    .map(creds -> {
                        AmazonS3Client client = new AmazonS3Client(creds);
                        // The aws.s3.endpoint system property, when set, overrides the client's
                        // endpoint.
                        if (System.getProperty("aws.s3.endpoint") != null) client.setEndpoint(System.getProperty("aws.s3.endpoint"));
                        // The bucket count is only a success signal; the subscriber ignores its
                        // value.
                        return client.listBuckets().size();
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(bucketsCount -> showBucketList(), e -> {
                        timber.log.Timber.e(e);
                        showCredentialsFallback();
                    });

        }
    }

    private void showCredentialsFallback() {
        // Exceptions from the transaction, such as committing after the state is saved, are logged
        // rather than thrown.
        try {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, AwsImportFragment.newInstance(accountListener))
                    .commit();
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

    private void showBucketList() {
        // Same guard as showCredentialsFallback, since this runs from an asynchronous callback.
        try {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, AwsBucketsFragment.newInstance(accountListener))
                    .commit();
        } catch (Exception e) {
            timber.log.Timber.e(e);
        }
    }

}
