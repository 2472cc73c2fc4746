/*
 * Links tags in the local database to the sync API by converting each TagDBModel into a Tag. Both
 * constructors register the TagDBAdapter with the base class. They differ only in whether the
 * converter is built here or passed in.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;

public class TagApiAdapter extends ApiAdapterAbstract<TagDBModel, Tag> {

    private TagDBAdapter mTagDBAdapter;

    public TagApiAdapter(TagDBAdapter tagDBAdapter) {
        mTagDBAdapter = tagDBAdapter;
        setDBAdapter(mTagDBAdapter);
        setToApiConverter(new TagToApiConverter());
    }

    public TagApiAdapter(TagDBAdapter tagDBAdapter, TagToApiConverter converter) {
        mTagDBAdapter = tagDBAdapter;
        setDBAdapter(mTagDBAdapter);
        setToApiConverter(converter);
    }

    public static class TagToApiConverter implements ConverterToApi<TagDBModel, Tag> {

        @Override
        public Tag toApiModel(TagDBModel tagDBModel) {
            return new Tag(tagDBModel);
        }
    }
}
