/*
 * Bridges identity records between the local database and the sync API. The adapter gives one
 * IdentityDBAdapter to its base class as storage and wraps that same instance in a converter that
 * turns each IdentityDBModel into an IdentityWithForeign. Conversion is left entirely to the
 * database adapter's getApiModel, so both roles share one adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityWithForeign;

public class IdentityApiAdapter extends ApiAdapterAbstract<IdentityDBModel, IdentityWithForeign> {

    private IdentityDBAdapter mIdentityDBAdapter;

    public IdentityApiAdapter(IdentityDBAdapter identityDBAdapter) {
        mIdentityDBAdapter = identityDBAdapter;
        setDBAdapter(mIdentityDBAdapter);
        setToApiConverter(new SshIdentityToApiConverter(mIdentityDBAdapter));
    }

    /**
     * Lets a caller supply its own converter, which may wrap a different IdentityDBAdapter. This
     * constructor does not tie the converter to identityDBAdapter.
     */
    public IdentityApiAdapter(IdentityDBAdapter identityDBAdapter, SshIdentityToApiConverter sshIdentityToAliConverter) {
        mIdentityDBAdapter = identityDBAdapter;
        setDBAdapter(mIdentityDBAdapter);
        setToApiConverter(sshIdentityToAliConverter);
    }

    public static class SshIdentityToApiConverter implements ConverterToApi<IdentityDBModel, IdentityWithForeign> {

        private IdentityDBAdapter mIdentityDBAdapter;

        public SshIdentityToApiConverter(IdentityDBAdapter identityDBAdapter) {
            mIdentityDBAdapter = identityDBAdapter;
        }

        @Override
        public IdentityWithForeign toApiModel(IdentityDBModel model) {
            return mIdentityDBAdapter.getApiModel(model);
        }
    }
}
