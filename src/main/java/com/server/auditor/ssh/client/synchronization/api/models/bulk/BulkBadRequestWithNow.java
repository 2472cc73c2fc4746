/*
 * Gson model carrying only the JSON field "now", kept as an unparsed string.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BulkBadRequestWithNow {
    @SerializedName("now")
    @Expose
    public String mNow;
}
