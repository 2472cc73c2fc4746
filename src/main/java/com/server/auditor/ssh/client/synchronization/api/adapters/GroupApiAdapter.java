/*
 * Binds the group database adapter to the generic sync adapter base. The same adapter instance
 * handles item writes and, by default, builds API models through its getApiModel, which the
 * converter calls directly without mapping anything itself.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupWithForeign;

public class GroupApiAdapter extends ApiAdapterAbstract<GroupDBModel, GroupWithForeign> {

    private GroupDBAdapter mGroupDBAdapter;

    public GroupApiAdapter(GroupDBAdapter adapter) {
        mGroupDBAdapter = adapter;
        setDBAdapter(mGroupDBAdapter);
        setToApiConverter(new GroupToApiConverter(mGroupDBAdapter));
    }

    /**
     * Uses the caller's converter in place of the default one, while writes still go through the
     * given adapter.
     */
    public GroupApiAdapter(GroupDBAdapter adapter, GroupToApiConverter converter) {
        mGroupDBAdapter = adapter;
        setDBAdapter(mGroupDBAdapter);
        setToApiConverter(converter);
    }

    public static class GroupToApiConverter implements ConverterToApi<GroupDBModel, GroupWithForeign> {

        private GroupDBAdapter mGroupDBAdapter;

        public GroupToApiConverter(GroupDBAdapter adapter) {
            mGroupDBAdapter = adapter;
        }

        @Override
        public GroupWithForeign toApiModel(GroupDBModel itemFrom) {
            return mGroupDBAdapter.getApiModel(itemFrom);
        }
    }
}
