package com.server.auditor.ssh.client.models.viewitems;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Item of the port forwarding list: a rule together with the host it forwards through. As a
 * connection it is that host; its id is the local id of the rule (which is also the id of the
 * rule's session while it runs).
 */
public class PFRuleViewItem extends Connection {

    private String mRuleType;
    private String mDescription;
    private boolean mActive;

    public PFRuleViewItem(Host host, RuleDBModel rule, boolean active) {
        super(host);
        mId = rule.getIdInDatabase();
        mRuleType = rule.getType();
        mDescription = PFRulesDBAdapter.makeDescriptionString(rule.getType(), rule.getBoundAddress(),
                rule.getLocalPort(), rule.getHost(), rule.getRemotePort());
        mActive = active;
    }

    protected PFRuleViewItem(Parcel in) {
        super(in);
        mRuleType = in.readString();
        mDescription = in.readString();
        mActive = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mRuleType);
        dest.writeString(mDescription);
        dest.writeByte((byte) (mActive ? 1 : 0));
    }

    public static final Parcelable.Creator<PFRuleViewItem> CREATOR =
            new Parcelable.Creator<PFRuleViewItem>() {
        @Override
        public PFRuleViewItem createFromParcel(Parcel in) {
            return new PFRuleViewItem(in);
        }

        @Override
        public PFRuleViewItem[] newArray(int size) {
            return new PFRuleViewItem[size];
        }
    };

    /**
     * Alias of the host the rule forwards through.
     */
    public String getRemoteAlias() {
        return getAlias();
    }

    /**
     * Rule kind: "Local Rule", "Remote Rule" or "Dynamic Rule".
     */
    public String getRuleType() {
        return mRuleType;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Whether the rule's forwarding is running.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Items are the same when they show the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PFRuleViewItem)) return false;
        return mId == ((PFRuleViewItem) o).mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}
