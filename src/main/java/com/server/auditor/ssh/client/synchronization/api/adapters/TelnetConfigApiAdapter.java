/*
 * Links Telnet remote config records in the local database to the sync API. The first constructor
 * hands one TelnetConfigDBAdapter both to the base class as storage and to a converter that builds
 * each TelnetConfigWithForeign through getApiModel. The second constructor takes a ready converter
 * instead.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigWithForeign;

public class TelnetConfigApiAdapter extends ApiAdapterAbstract<TelnetRemoteConfigDBModel, TelnetConfigWithForeign> {

    private TelnetConfigDBAdapter mTelnetConfigDBAdapter;

    /**
     * The parameter sshConfigDBAdapter holds the TelnetConfigDBAdapter, and the constructor uses
     * it for both storage and conversion.
     */
    public TelnetConfigApiAdapter(TelnetConfigDBAdapter sshConfigDBAdapter) {
        mTelnetConfigDBAdapter = sshConfigDBAdapter;
        setDBAdapter(mTelnetConfigDBAdapter);
        setToApiConverter(new TelnetConfigToApiConverter(sshConfigDBAdapter));
    }

    public TelnetConfigApiAdapter(TelnetConfigDBAdapter telnetConfigDBAdapter, TelnetConfigToApiConverter converter) {
        mTelnetConfigDBAdapter = telnetConfigDBAdapter;
        setDBAdapter(mTelnetConfigDBAdapter);
        setToApiConverter(converter);
    }

    public static class TelnetConfigToApiConverter implements ConverterToApi<TelnetRemoteConfigDBModel, TelnetConfigWithForeign> {

        private TelnetConfigDBAdapter mTelnetConfigDBAdapter;

        public TelnetConfigToApiConverter(TelnetConfigDBAdapter telnetConfigDBAdapter) {
            mTelnetConfigDBAdapter = telnetConfigDBAdapter;
        }

        @Override
        public TelnetConfigWithForeign toApiModel(TelnetRemoteConfigDBModel model) {
            // The result of getApiModel is returned unchanged, so any change to the API form
            // belongs in TelnetConfigDBAdapter.
            return mTelnetConfigDBAdapter.getApiModel(model);
        }
    }
}
