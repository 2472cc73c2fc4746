package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.fragments.history.ConnectionStatus;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection that has been started: what a terminal session runs, and what is written to the
 * history when it closes. Its id is the session id; {@link #getHostId()} is the saved host it was
 * started from, if any.
 */
public class ActiveConnection extends Connection {

    /**
     * Shared by all instances in the process and starting at 1, so session ids are unique only
     * while the process lives.
     */
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private ConnectionStatus mConnectionStatus = ConnectionStatus.success;
    private String mErrorMessage;
    private List<String> mHistoryCommands = new ArrayList<>();
    private HostIconResolver.OsModelType mOsModelType;

    /**
     * A quick connection to {@code host}, not backed by a saved host.
     */
    public ActiveConnection(String host) {
        super(host);
        // A quick connection gets a new session id, the current time and no OS type.
        mId = sNextId.getAndIncrement();
        mCreatedAt = DateTimeUtils.formatDateTime(new Date());
        mOsModelType = HostIconResolver.OsModelType.none;
    }

    /**
     * Starts {@code connection}. An active connection passed in (e.g. the same session with
     * another identity) keeps its session id; any other connection gets a new one.
     */
    public ActiveConnection(Connection connection) {
        super(connection);
        mOsModelType = connection.getOsModelType();
        // The same session carries over its status, error and commands. The commands are copied,
        // so the two connections do not share one list.
        if (connection instanceof ActiveConnection) {
            ActiveConnection active = (ActiveConnection) connection;
            mConnectionStatus = active.mConnectionStatus;
            mErrorMessage = active.mErrorMessage;
            mHistoryCommands = new ArrayList<>(active.mHistoryCommands);
        } else {
            // Only connections that are not active get a new id and creation time.
            mId = sNextId.getAndIncrement();
            mCreatedAt = DateTimeUtils.formatDateTime(new Date());
        }
    }

    /**
     * Reads in the order writeToParcel writes, after the superclass fields. Enums travel as
     * ordinals, so their order must not change.
     */
    protected ActiveConnection(Parcel in) {
        super(in);
        mConnectionStatus = ConnectionStatus.values()[in.readInt()];
        mErrorMessage = in.readString();
        mHistoryCommands = in.createStringArrayList();
        mOsModelType = HostIconResolver.OsModelType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mConnectionStatus.ordinal());
        dest.writeString(mErrorMessage);
        dest.writeStringList(mHistoryCommands);
        // mOsModelType must not be null here. setOsModelType turns null into none for this reason.
        dest.writeInt(mOsModelType.ordinal());
    }

    public static final Parcelable.Creator<ActiveConnection> CREATOR =
            new Parcelable.Creator<ActiveConnection>() {
        @Override
        public ActiveConnection createFromParcel(Parcel in) {
            return new ActiveConnection(in);
        }

        @Override
        public ActiveConnection[] newArray(int size) {
            return new ActiveConnection[size];
        }
    };

    public ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Commands typed in the session, for the snippets panel and completion.
     */
    public List<String> getHistoryCommands() {
        // The live list, so changes made by callers land in this connection.
        return mHistoryCommands;
    }

    public void setHistoryCommands(List<String> historyCommands) {
        // Null becomes an empty list. Any other list is kept as given, not copied.
        mHistoryCommands = historyCommands != null ? historyCommands : new ArrayList<String>();
    }

    @Override
    public HostIconResolver.OsModelType getOsModelType() {
        return mOsModelType;
    }

    public void setOsModelType(HostIconResolver.OsModelType osModelType) {
        mOsModelType = osModelType != null ? osModelType : HostIconResolver.OsModelType.none;
    }
}
