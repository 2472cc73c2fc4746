/*
 * Rule bulk item keyed by the rule's server id, which is sent as id. BULK_CREATOR maps a rule row
 * to this item for the bulk adapter: the row's host id drives RuleBulk's host lookup, and
 * getIdOnServer supplies the id. The id is written to a parcel after RuleBulk's data and read back
 * from the same position.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class RuleBulkRemote extends RuleBulk implements Parcelable {

    public final static BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel>() {
        @Override
        public RuleBulk createItem(RuleDBModel ruleDBModel) {
            // A null row throws NullPointerException here instead of inside a getter.
            Validate.notNull(ruleDBModel);
            // Both ids are Long and sit next to each other, hostId then serverId, so swapping them
            // would still compile but send the wrong values.
            return new RuleBulkRemote(
                    ruleDBModel.getType(),
                    ruleDBModel.getBoundAddress(),
                    ruleDBModel.getLocalPort(),
                    ruleDBModel.getRemotePort(),
                    ruleDBModel.getHost(),
                    ruleDBModel.getHostId(),
                    ruleDBModel.getIdOnServer(),
                    ruleDBModel.getUpdatedAtTime());
        }
    };

    @Expose
    @SerializedName(value = "id")
    private Long mId;

    public RuleBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    /**
     * syncTime goes to RuleBulk, which stores it as updated_at.
     */
    public RuleBulkRemote(String type, String boundAddress, Integer localPort, Integer remotePort, String host, Long hostId,
                           Long serverId, String syncTime) {
        super(type, boundAddress, localPort, remotePort, host, hostId, syncTime);
        mId = serverId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final Parcelable.Creator<RuleBulkRemote> CREATOR = new Parcelable.Creator<RuleBulkRemote>() {
        @Override
        public RuleBulkRemote createFromParcel(Parcel in) {
            return new RuleBulkRemote(in);
        }

        @Override
        public RuleBulkRemote[] newArray(int size) {
            return new RuleBulkRemote[size];
        }
    };
}
