/*
 * Links SSH key records in the local database to the sync API by wrapping each SshKeyDBModel in an
 * SshKey for upload. Both constructors register the same SshKeyDBAdapter as storage.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKey;

public class SshKeyApiAdapter extends ApiAdapterAbstract<SshKeyDBModel, SshKey> {

    private SshKeyDBAdapter mSshKeyDBAdapter;

    public SshKeyApiAdapter(SshKeyDBAdapter sshKeyDBAdapter) {
        mSshKeyDBAdapter = sshKeyDBAdapter;
        setDBAdapter(mSshKeyDBAdapter);
        setToApiConverter(new SshKeyToApiConverter());
    }

    public SshKeyApiAdapter(SshKeyDBAdapter sshKeyDBAdapter, SshKeyToApiConverter converter) {
        mSshKeyDBAdapter = sshKeyDBAdapter;
        setDBAdapter(mSshKeyDBAdapter);
        setToApiConverter(converter);
    }

    /**
     * This is declared as an inner class, so creating one requires an enclosing SshKeyApiAdapter
     * instance, unlike the static converters of the other adapters. The first constructor supplies
     * that instance implicitly.
     */
    public class SshKeyToApiConverter implements ConverterToApi<SshKeyDBModel, SshKey> {

        @Override
        public SshKey toApiModel(SshKeyDBModel model) {
            return new SshKey(model);
        }

    }
}
