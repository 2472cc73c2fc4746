/*
 * Replaces the tag set of a local host, and a host id of -1 makes the call do nothing. Every
 * existing link of the host gets status 2 before the loop, so links for tags absent from the list
 * keep that status. Each listed tag then either has its link brought back or gets a new link
 * posted through the tag-host API adapter.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter;

import java.util.List;

public class HostTagsAssigner {

    public static void assignTags(long localHostId, List<TagDBModel> tagList) {
        if(localHostId != -1) {
            TagDBAdapter tagDBAdapter = AdapterRegistry.getInstance().getTagDbAdapter();
            TagHostDBAdapter tagHostDBAdapter = AdapterRegistry.getInstance().getTagHostDbAdapter();
            TagHostApiAdapter api = AdapterRegistry.getInstance().getTagHostApiAdapter();

            // Mark every existing tag link of the host as deleted; links still in the list are restored below
            tagHostDBAdapter.setStatus(String.format("%s=%s", "host_id", localHostId), 2);

            TagHostDBModel tagHostDBModel = null;
            for (TagDBModel tag : tagList) {
                // An id of zero or less marks a new tag; it is inserted and the new id is written
                // back onto the caller's object before the link lookup uses it.
                if (tag.getIdInDatabase() <= 0) {
                    long tagId = tagDBAdapter.add(tag);
                    tag.setIdInDatabase(tagId);
                }

                tagHostDBModel = tagHostDBAdapter.getItem(String.format("%s=%s AND %s=%s",
                        "host_id", localHostId,
                        "tag_id", tag.getIdInDatabase())
                );

                if (tagHostDBModel != null) {
                    // A link known to the server is reset to status 0 and saved locally; one
                    // without a server id is sent through putItem instead.
                    if (tagHostDBModel.getIdOnServer() > 0) {
                        tagHostDBModel.setStatus(0);
                        tagHostDBAdapter.editByLocalId((int) tagHostDBModel.getIdInDatabase(), tagHostDBModel);
                    } else {
                        api.putItem(tagHostDBModel);

                    }

                } else {
                    api.postItem(new TagHostDBModel(tag.getIdInDatabase(), localHostId));

                }
            }
        }
    }
}
