/*
 * Links SSH remote config records in the local database to the sync API. The first constructor
 * passes the same SshConfigDBAdapter to the base class and to a converter whose toApiModel defers
 * to getApiModel, so storage and conversion share one adapter. The second constructor takes an
 * already-built converter instead.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigWithForeign;

public class SshConfigApiAdapter extends ApiAdapterAbstract<SshRemoteConfigDBModel, SshConfigWithForeign> {

    private SshConfigDBAdapter mSshConfigDBAdapter;

    public SshConfigApiAdapter(SshConfigDBAdapter sshConfigDBAdapter) {
        mSshConfigDBAdapter = sshConfigDBAdapter;
        setDBAdapter(mSshConfigDBAdapter);
        setToApiConverter(new SshConfigToApiConverter(sshConfigDBAdapter));
    }

    public SshConfigApiAdapter(SshConfigDBAdapter sshConfigDBAdapter, SshConfigToApiConverter converter) {
        mSshConfigDBAdapter = sshConfigDBAdapter;
        setDBAdapter(mSshConfigDBAdapter);
        setToApiConverter(converter);
    }

    public static class SshConfigToApiConverter implements ConverterToApi<SshRemoteConfigDBModel, SshConfigWithForeign> {

        private SshConfigDBAdapter mSshConfigDBAdapter;

        /**
         * The converter keeps this adapter for its whole lifetime, and each conversion calls back
         * into it rather than copying fields itself.
         */
        public SshConfigToApiConverter(SshConfigDBAdapter sshConfigDBAdapter) {
            mSshConfigDBAdapter = sshConfigDBAdapter;
        }

        @Override
        public SshConfigWithForeign toApiModel(SshRemoteConfigDBModel model) {
            return mSshConfigDBAdapter.getApiModel(model);
        }
    }
}
