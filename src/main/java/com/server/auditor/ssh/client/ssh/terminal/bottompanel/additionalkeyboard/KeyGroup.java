package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

/**
 * A group of four keys of the additional keyboard (one row of the shortcuts train), with its place in the train.
 */
public class KeyGroup {
    private long id;
    private long index;
    private String[] keys;
    private double position;

    /**
     * The keys array is kept exactly as the model returns it. Position takes the row's order
     * value.
     */
    public KeyGroup(ShortcutsTrainDBModel model) {
        this.id = model.getIdInDatabase();
        // Index starts out equal to the database id, and setId never changes it.
        this.index = model.getIdInDatabase();
        this.keys = model.getKeys();
        this.position = model.getOrder();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the same field as getId, so setId changes both values.
     */
    public long getLocalId() {
        return id;
    }

    public long getIndex() {
        return index;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }
}
