/*
 * Holds an ordered list of hosts tied to one SSH config id and turns it into two forms: a header
 * string for display and an SshHostList for the terminal library's sessions. The list is copied
 * when set, but getHostList hands out the live list, so a caller changing that list changes the
 * chain. Parcelling writes the config id and then the hosts, and the Parcel constructor reads them
 * back in that same order.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.SshHostList;

import java.util.ArrayList;
import java.util.List;

/**
 * The jump hosts an SSH config connects through, in order (host chaining).
 */
public class ChainingHost implements Parcelable {

    /**
     * A Long, so a chain with no config yet can be parcelled as null through writeValue and
     * readValue.
     */
    private Long mSshConfigId;
    private ArrayList<Host> mHostList = new ArrayList<>();

    public ChainingHost() {
    }

    public ChainingHost(Long sshConfigId, List<Host> hostList) {
        mSshConfigId = sshConfigId;
        setHostList(hostList);
    }

    protected ChainingHost(Parcel in) {
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mHostList = in.createTypedArrayList(Host.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mSshConfigId);
        dest.writeTypedList(mHostList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChainingHost> CREATOR = new Creator<ChainingHost>() {
        @Override
        public ChainingHost createFromParcel(Parcel in) {
            return new ChainingHost(in);
        }

        @Override
        public ChainingHost[] newArray(int size) {
            return new ChainingHost[size];
        }
    };

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public ArrayList<Host> getHostList() {
        return mHostList;
    }

    public void setHostList(List<Host> hostList) {
        // Copies the given list so later edits to the caller's list do not reach the chain; null
        // gives an empty chain instead of a null field.
        mHostList = hostList != null ? new ArrayList<>(hostList) : new ArrayList<Host>();
    }

    /**
     * The chain as shown in the editor: the hosts' names joined with arrows.
     */
    public String getHeader() {
        List<String> names = new ArrayList<>();
        for (Host host : mHostList) {
            names.add(host.getReadableHostname());
        }
        return TextUtils.join(" \u2192 ", names);
    }

    /**
     * The chain in the form the terminal library's SSH sessions take.
     */
    public SshHostList toJTEModel() {
        List<HostAppModel> models = new ArrayList<>();
        for (Host host : mHostList) {
            // The safe getter gives an empty config for a host without SSH settings, so each host
            // in the chain still yields one model.
            SshProperties ssh = host.getSafeSshProperties();
            SshKeyDBModel key = ssh.getSshKey();
            models.add(new HostAppModel(
                    host.getHost(),
                    ssh.getPortOrDefaultValue(),
                    ssh.getUser(),
                    ssh.getPassword(),
                    key != null ? key.getLabel() : null,
                    key != null ? key.getPrivateKey() : null,
                    key != null ? key.getPublicKey() : null,
                    key != null ? key.getPassphrase() : null));
        }
        return new SshHostList(models);
    }
}
