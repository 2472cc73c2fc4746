/*
 * Prepares port-forwarding rules for sync. The rules adapter is registered as storage, and the
 * converter looks up each rule's host through the hosts adapter before building a RuleWithForeign.
 * A rule whose host is missing locally, or whose host has a server id of -1, converts to null.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleWithForeign;

public class PFApiAdapter extends ApiAdapterAbstract<RuleDBModel, RuleWithForeign> {

    private HostsDBAdapter mHostsDBAdapter;
    private PFRulesDBAdapter mRulesDBAdapter;

    public PFApiAdapter(HostsDBAdapter hostsDBAdapter, PFRulesDBAdapter rulesDBAdapter) {
        mRulesDBAdapter = rulesDBAdapter;
        setDBAdapter(mRulesDBAdapter);
        setToApiConverter(new RuleToAliConverter());
        mHostsDBAdapter = hostsDBAdapter;
    }

    /**
     * This converter is non-static, so it reads mHostsDBAdapter from the enclosing adapter each
     * time toApiModel runs rather than when the converter is created. That is why the constructor
     * can assign the field after registering the converter.
     */
    private class RuleToAliConverter implements ConverterToApi<RuleDBModel, RuleWithForeign> {

        @Override
        public RuleWithForeign toApiModel(RuleDBModel model) {
            HostDBModel hostModel = mHostsDBAdapter.getItemByLocalId(model.getHostId());
            if (hostModel == null) {
                return null;
            }

            // the host has not been synced to the server yet
            if (hostModel.getIdOnServer() == -1L) {
                return null;
            }

            return new RuleWithForeign(model, hostModel);
        }

    }
}
