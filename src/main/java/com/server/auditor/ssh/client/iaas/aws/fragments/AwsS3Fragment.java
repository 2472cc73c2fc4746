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

import c.b.g_2;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;

public class AwsS3Fragment extends Fragment {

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
        String accessKey = (String) credentialsViewModel.getAccessKey().a();
        String secretKey = (String) credentialsViewModel.getSecretKey().a();
        if (TextUtils.isEmpty(accessKey) || TextUtils.isEmpty(secretKey)) {
            showCredentialsFallback();
        } else {
            // Listing buckets checks that the stored credentials still work
            g_2.a(new BasicAWSCredentials(accessKey, secretKey))
                    .c(creds -> (new AmazonS3Client(creds).listBuckets().size()))
                    .b(c.b.h.a_2.b())
                    .a(c.b.a.b.a_2.a())
                    .a(bucketsCount -> showBucketList(), e -> {
                        k.a.a_2.a(e);
                        showCredentialsFallback();
                    });

        }
    }

    private void showCredentialsFallback() {
        try {
            getChildFragmentManager().a()
                    .b(R.id.container, AwsImportFragment.newInstance(accountListener))
                    .c();
        } catch (Exception e) {
            k.a.a_2.a(e);
        }
    }

    private void showBucketList() {
        try {
            getChildFragmentManager().a()
                    .b(R.id.container, AwsBucketsFragment.newInstance(accountListener))
                    .c();
        } catch (Exception e) {
            k.a.a_2.a(e);
        }
    }

}
