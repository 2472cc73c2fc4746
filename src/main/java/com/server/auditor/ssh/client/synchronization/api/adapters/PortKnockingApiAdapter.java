/*
 * Links port-knocking records in the local database to the sync API by turning each
 * PortKnockingDBModel into a PortKnockingBulk. One constructor creates the default converter and
 * the other accepts the caller's converter. Both register the same PortKnockingDBAdapter with the
 * base class.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;

public class PortKnockingApiAdapter extends ApiAdapterAbstract<PortKnockingDBModel, PortKnockingBulk> {

    private PortKnockingDBAdapter mPortKnockingDBAdapter;

    public PortKnockingApiAdapter(PortKnockingDBAdapter portKnockingDBAdapter) {
        mPortKnockingDBAdapter = portKnockingDBAdapter;
        setDBAdapter(mPortKnockingDBAdapter);
        setToApiConverter(new PortKnockingToApiConverter());
    }

    public PortKnockingApiAdapter(PortKnockingDBAdapter portKnockingDBAdapter, PortKnockingToApiConverter converter) {
        mPortKnockingDBAdapter = portKnockingDBAdapter;
        setDBAdapter(mPortKnockingDBAdapter);
        setToApiConverter(converter);
    }

    public static class PortKnockingToApiConverter implements ConverterToApi<PortKnockingDBModel, PortKnockingBulk> {

        @Override
        public PortKnockingBulk toApiModel(PortKnockingDBModel model) {
            // Copies the title, expression, host id and update time. The host id is passed through
            // as stored locally, and the host record is not looked up.
            return new PortKnockingBulk(model.getTitle(), model.getExpression(), model.getHostId(), model.getUpdatedAtTime());
        }
    }
}
