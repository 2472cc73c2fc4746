package com.server.auditor.ssh.client.models.forms;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.text.TextUtils;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.BR;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * Form state of the port forwarding rule editor, bound to its layout. Rule types are
 * "Local Rule", "Remote Rule" and "Dynamic Rule". The destination is host:remotePort; a remote
 * rule stores its two ports the other way round, so they are swapped when a rule is loaded.
 */
public class RuleFormModel extends BaseObservable {

    private Long mHostId;
    private String mType;
    private String mBoundAddress;
    private Integer mLocalPort;
    private String mHost;
    private Integer mRemotePort;

    public RuleFormModel() {
    }

    public RuleFormModel(RuleDBModel rule) {
        mHostId = rule.getHostId();
        mType = rule.getType();
        mBoundAddress = rule.getBoundAddress();
        mHost = rule.getHost();
        // A remote rule keeps its ports the other way round in the table, so they are swapped for
        // the form. Example: stored local 8080 and remote 80 load as form local 80 and destination
        // 8080.
        if ("Remote Rule".equals(rule.getType())) {
            mLocalPort = rule.getRemotePort();
            mRemotePort = rule.getLocalPort();
        } else {
            mLocalPort = rule.getLocalPort();
            mRemotePort = rule.getRemotePort();
        }
    }

    /**
     * A new rule from the form (ports as they are stored).
     */
    public RuleDBModel build() {
        // The host id is -1 when none has been set.
        return new RuleDBModel(mHostId != null ? mHostId : -1, mType, mBoundAddress, mLocalPort,
                mHost, mRemotePort, -1, -1, 0);
    }

    /**
     * Port typed in {@code editText}, null when it is empty or not a number.
     */
    public static Integer getPort(MaterialEditText editText) {
        // getText() can be null. Trimming lets " 22 " parse as 22.
        String text = editText.getText() != null ? editText.getText().toString().trim() : "";
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Shows {@code port} in {@code editText}, leaving the text alone when it already says so
     * (so typing is not disturbed).
     */
    public static void setPort(MaterialEditText editText, Integer port) {
        Integer current = getPort(editText);
        // This is a null-safe comparison. When the value is the same, the text is left as it is,
        // so a data-binding round trip does not reset the cursor while typing.
        if (port == null ? current == null : port.equals(current)) {
            return;
        }
        // A port of zero or less shows an empty field, so a stored 0 reads back as null.
        editText.setText(port == null || port <= 0 ? "" : String.valueOf(port));
    }

    public Long getHostId() {
        return mHostId;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
        // The bound property name is ruleType, not type.
        notifyPropertyChanged(BR.ruleType);
    }

    @Bindable
    public String getRuleType() {
        return mType;
    }

    @Bindable
    public String getBoundAddress() {
        return mBoundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
        notifyPropertyChanged(BR.boundAddress);
    }

    @Bindable
    public Integer getLocalPort() {
        return mLocalPort;
    }

    public void setLocalPort(Integer localPort) {
        mLocalPort = localPort;
        notifyPropertyChanged(BR.localPort);
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
        // Both setHost and setDestHost notify destHost, the only name the layout binds for the
        // host.
        notifyPropertyChanged(BR.destHost);
    }

    @Bindable
    public String getDestHost() {
        return mHost;
    }

    public void setDestHost(String destHost) {
        setHost(destHost);
    }

    public Integer getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(Integer remotePort) {
        mRemotePort = remotePort;
        // The bound property name is destPort, not remotePort.
        notifyPropertyChanged(BR.destPort);
    }

    @Bindable
    public Integer getDestPort() {
        return mRemotePort;
    }

    public void setDestPort(Integer destPort) {
        setRemotePort(destPort);
    }
}
