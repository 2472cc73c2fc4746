/*
 * Binds one connection's details and one history item onto a fixed tree of 27 views, showing or
 * hiding each row depending on which values are present. Each setter stores its value, ORs a bit
 * into mDirtyFlags and requests a rebind. The observable history item also reports its own field
 * changes through onFieldChange, which sets finer bits. executeBindings then takes and clears the
 * whole flag word under the lock, recomputes only the texts and visibilities whose bit groups are
 * set, and writes them to the views. invalidateAll sets a bit that every group tests, so it forces
 * a full pass.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.server.auditor.ssh.client.fragments.history.HistoryDetailsFragment;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.utils.CommonUtils;

public class ConnectionDetailsBinding extends ViewDataBinding {
    /**
     * With no included layouts and no id map, every bound view is found by its tag index alone.
     */
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    @NonNull
    private final ScrollView mboundView0;
    @NonNull
    private final TextView mboundView1;
    @NonNull
    private final LinearLayout mboundView10;
    @NonNull
    private final TextView mboundView11;
    @NonNull
    private final LinearLayout mboundView12;
    @NonNull
    private final TextView mboundView13;
    @NonNull
    private final LinearLayout mboundView14;
    @NonNull
    private final TextView mboundView15;
    @NonNull
    private final LinearLayout mboundView16;
    @NonNull
    private final TextView mboundView17;
    @NonNull
    private final LinearLayout mboundView18;
    @NonNull
    private final TextView mboundView19;
    @NonNull
    private final LinearLayout mboundView2;
    @NonNull
    private final LinearLayout mboundView20;
    @NonNull
    private final TextView mboundView21;
    @NonNull
    private final LinearLayout mboundView22;
    @NonNull
    private final TextView mboundView23;
    @NonNull
    private final TextView mboundView24;
    @NonNull
    private final LinearLayout mboundView25;
    @NonNull
    private final TextView mboundView26;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final TextView mboundView5;
    @NonNull
    private final LinearLayout mboundView6;
    @NonNull
    private final TextView mboundView7;
    @NonNull
    private final LinearLayout mboundView8;
    @NonNull
    private final TextView mboundView9;
    /**
     * Registered at local field slot 0 by setItem, so its property changes arrive through
     * onFieldChange rather than only through the setter.
     */
    @Nullable
    private HistoryDetailsFragment.HistoryItemModel mitem;
    @Nullable
    private ConnectionRemoteProperties mremoteProperties;
    @Nullable
    private Boolean museMosh;
    @Nullable
    private String mlabel;
    @Nullable
    private String mdescription;
    /**
     * Only its host and SSH properties are read; they drive the mosh server command text, the host
     * text and moshLayout visibility.
     */
    @Nullable
    private Connection mconnection;
    @Nullable
    private ConnectionProperties mproperties;
    /**
     * Taken from bindings[4]; its visibility follows the connection's own isUseMosh(), not the
     * useMosh variable.
     */
    @NonNull
    public final LinearLayout moshLayout;
    /**
     * Bit layout: 0x1 item, 0x2 useMosh, 0x4 remoteProperties, 0x8 label, 0x10 description, 0x40
     * connection, 0x80–0x800 single item fields, 0x1000 invalidateAll. Starting at -1 keeps
     * hasPendingBindings true until the constructor's invalidateAll replaces it with 0x1000.
     */
    private long mDirtyFlags = -1L;

    public ConnectionDetailsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 1 reserves one observable-field slot, the one setItem uses with
        // updateRegistration(0, item).
        super(bindingComponent, root, 1);
        // Collects the layout's 27 views into an array indexed by binding position; every cast
        // below depends on that order, e.g. index 4 is moshLayout.
        Object[] bindings = mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds);
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (LinearLayout) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (TextView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (LinearLayout) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = (TextView) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (LinearLayout) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (TextView) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView16 = (LinearLayout) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView17 = (TextView) bindings[17];
        this.mboundView17.setTag(null);
        this.mboundView18 = (LinearLayout) bindings[18];
        this.mboundView18.setTag(null);
        this.mboundView19 = (TextView) bindings[19];
        this.mboundView19.setTag(null);
        this.mboundView2 = (LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView20 = (LinearLayout) bindings[20];
        this.mboundView20.setTag(null);
        this.mboundView21 = (TextView) bindings[21];
        this.mboundView21.setTag(null);
        this.mboundView22 = (LinearLayout) bindings[22];
        this.mboundView22.setTag(null);
        this.mboundView23 = (TextView) bindings[23];
        this.mboundView23.setTag(null);
        this.mboundView24 = (TextView) bindings[24];
        this.mboundView24.setTag(null);
        this.mboundView25 = (LinearLayout) bindings[25];
        this.mboundView25.setTag(null);
        this.mboundView26 = (TextView) bindings[26];
        this.mboundView26.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (LinearLayout) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (LinearLayout) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (TextView) bindings[9];
        this.mboundView9.setTag(null);
        this.moshLayout = (LinearLayout) bindings[4];
        this.moshLayout.setTag(null);
        setRootTag(root);
        // Schedules the first full pass so every view gets its initial text and visibility even if
        // no setter is ever called.
        invalidateAll();
    }

    /**
     * @return true if any dirty flag is set.
     */
    @Override
    public boolean hasPendingBindings() {
        // Reads the flag word under the same lock that the setters and executeBindings use.
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the flags rather than ORing into them; every mask in executeBindings
            // includes 0x1000, so the next pass recomputes and rewrites every view.
            this.mDirtyFlags = 4096L;
        }
        requestRebind();
        return;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0, the item, is registered, so any other slot reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeItem((HistoryDetailsFragment.HistoryItemModel) object, fieldId);
        }
        return false;
    }

    private boolean onChangeItem(HistoryDetailsFragment.HistoryItemModel historyItemModel, int fieldId) {
        // fieldId 0 means the whole item changed; it sets the same bit as setItem, which every
        // item-derived group tests.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
            }
            return true;
        }
        // Each specific field id maps to one bit read by executeBindings: 2→0x80 title, 16→0x100
        // relative date, 5→0x200 time, 21→0x400 status, 7→0x800 error message. For example,
        // fieldId 5 sets 0x200, so the next pass matches only mask 0x1201 and refreshes only the
        // time row.
        if (fieldId == 2) {
            synchronized (this) {
                this.mDirtyFlags |= 0x80L;
            }
            return true;
        }
        if (fieldId == 16) {
            synchronized (this) {
                this.mDirtyFlags |= 0x100L;
            }
            return true;
        }
        if (fieldId == 5) {
            synchronized (this) {
                this.mDirtyFlags |= 0x200L;
            }
            return true;
        }

        if (fieldId == 21) {
            synchronized (this) {
                this.mDirtyFlags |= 0x400L;
            }
            return true;
        }

        if (fieldId == 7) {
            synchronized (this) {
                this.mDirtyFlags |= 0x800L;
            }
            return true;
        }
        // Returning false for an unknown field id tells the caller that no rebind is needed.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Dispatches a variable id to its typed setter; the cast throws ClassCastException if the
        // value's type does not match that id, and ids this layout does not declare return false.
        if (1 == variableId) {
            setUseMosh((Boolean) variable);
        } else if (22 == variableId) {
            setItem((HistoryDetailsFragment.HistoryItemModel) variable);
        } else if (14 == variableId) {
            setRemoteProperties((ConnectionRemoteProperties) variable);
        } else if (15 == variableId) {
            setLabel((String) variable);
        } else if (6 == variableId) {
            setDescription((String) variable);
        } else if (13 == variableId) {
            setProperties((ConnectionProperties) variable);
        } else if (4 == variableId) {
            setConnection((Connection) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(@Nullable HistoryDetailsFragment.HistoryItemModel item) {
        // Moves the change listener from the previous item to this one, or drops it when the item
        // is null. After this, changes on an old item no longer mark this binding dirty.
        updateRegistration(0, item);
        this.mitem = item;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(22);
        // requestRebind schedules executeBindings rather than running it immediately, so several
        // setters in a row end in a single pass.
        super.requestRebind();
    }

    public void setRemoteProperties(@Nullable ConnectionRemoteProperties remoteProperties) {
        // Unlike setItem, this setter registers no listener, so later changes inside the same
        // object appear only after this setter or invalidateAll runs again.
        this.mremoteProperties = remoteProperties;
        synchronized (this) {
            this.mDirtyFlags |= 4L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    public void setUseMosh(@Nullable Boolean useMosh) {
        // Drives only mboundView6 through bit 0x2; moshLayout follows the connection instead.
        this.museMosh = useMosh;
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setLabel(@Nullable String label) {
        this.mlabel = label;
        synchronized (this) {
            this.mDirtyFlags |= 8L;
        }
        notifyPropertyChanged(15);
        super.requestRebind();
    }

    public void setDescription(@Nullable String description) {
        this.mdescription = description;
        synchronized (this) {
            this.mDirtyFlags |= 16L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    public void setConnection(@Nullable Connection connection) {
        this.mconnection = connection;
        synchronized (this) {
            this.mDirtyFlags |= 64L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void setProperties(@Nullable ConnectionProperties properties) {
        this.mproperties = properties;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Snapshots and clears the flags before the fields are read, so a setter that runs during
        // this pass sets fresh bits and triggers another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        Boolean useMosh = this.museMosh;
        HistoryDetailsFragment.HistoryItemModel item = this.mitem;
        ConnectionRemoteProperties remoteProperties = this.mremoteProperties;
        String label = this.mlabel;
        String description = this.mdescription;
        Connection connection = this.mconnection;
        // 0x1002 is invalidateAll | useMosh.
        long useMoshDirty = dirtyFlags & 0x1002L;
        int shownVisibility = 0;
        int useMoshVisibility;
        if (useMoshDirty != 0L) {
            // safeUnbox turns a null Boolean into false, so a null useMosh hides mboundView6 with
            // GONE (8).
            boolean safeUnboxUseMosh = ViewDataBinding.safeUnbox(useMosh);
            if (useMoshDirty != 0L) {
                dirtyFlags = safeUnboxUseMosh ? dirtyFlags | 0x4000000L : dirtyFlags | 0x2000000L;
            }
            if (!safeUnboxUseMosh) {
                useMoshVisibility = 8;
            } else {
                useMoshVisibility = 0;
            }
        } else {
            useMoshVisibility = 0;
        }
        boolean hasDescription = true;
        String moshServerCommand = null;
        int relativeDateVisibility;
        int timeVisibility;
        CharSequence itemTitle;
        String itemErrorMessage;
        String itemTime;
        int errorMessageVisibility;
        String itemStatus;
        String itemRelativeDate;
        // 0x1f81 is the union of the item bit, invalidateAll and the five item-field bits. When
        // none of them is set, every item value stays null and the item views are not written
        // below.
        if ((dirtyFlags & 0x1f81L) != 0L) {
            // Each getter runs only when its own field bit, the item bit or invalidateAll is set;
            // a null item yields null text.
            if ((dirtyFlags & 0x1401L) != 0L && item != null) {
                itemStatus = item.getStatus();
            } else {
                itemStatus = null;
            }
            if ((dirtyFlags & 0x1081L) != 0L && item != null) {
                itemTitle = item.getTitle();
            } else {
                itemTitle = null;
            }
            long errorMessageDirty = dirtyFlags & 0x1801L;
            if (errorMessageDirty != 0L) {
                if (item != null) {
                    itemErrorMessage = item.getErrorMessage();
                } else {
                    itemErrorMessage = null;
                }
                // TextUtils.isEmpty treats null and "" alike, so the error row (mboundView25) is
                // GONE unless the message is non-empty; the relative-date and time rows below
                // follow the same rule.
                boolean hasErrorMessage = !TextUtils.isEmpty(itemErrorMessage);
                if (errorMessageDirty != 0L) {
                    dirtyFlags = hasErrorMessage ? dirtyFlags | 0x10000000L : dirtyFlags | 0x8000000L;
                }
                if (hasErrorMessage) {
                    errorMessageVisibility = 0;
                } else {
                    errorMessageVisibility = 8;
                }
            } else {
                errorMessageVisibility = 0;
                itemErrorMessage = null;
            }
            long relativeDateDirty = dirtyFlags & 0x1101L;
            if (relativeDateDirty != 0L) {
                if (item != null) {
                    itemRelativeDate = item.getRelativeDate();
                } else {
                    itemRelativeDate = null;
                }
                boolean hasRelativeDate = !TextUtils.isEmpty(itemRelativeDate);
                relativeDateVisibility = hasRelativeDate ? 0 : 8;
                if (relativeDateDirty != 0L) {
                    dirtyFlags = hasRelativeDate ? dirtyFlags | 0x40000000L : dirtyFlags | 0x20000000L;
                }
            } else {
                relativeDateVisibility = 0;
                itemRelativeDate = null;
            }
            long timeDirty = dirtyFlags & 0x1201L;
            if (timeDirty != 0L) {
                if (item != null) {
                    itemTime = item.getTime();
                } else {
                    itemTime = null;
                }
                boolean hasTime = !TextUtils.isEmpty(itemTime);
                if (timeDirty != 0L) {
                    dirtyFlags = hasTime ? dirtyFlags | 0x4000L : dirtyFlags | 0x2000L;
                }
                timeVisibility = hasTime ? 0 : 8;
            } else {
                timeVisibility = 0;
                itemTime = null;
            }
        } else {
            errorMessageVisibility = 0;
            relativeDateVisibility = 0;
            timeVisibility = 0;
            itemTitle = null;
            itemErrorMessage = null;
            itemStatus = null;
            itemRelativeDate = null;
            itemTime = null;
        }
        // 0x1004 is invalidateAll | remoteProperties; all the remote-property rows are recomputed
        // together.
        long remotePropertiesDirty = dirtyFlags & 0x1004L;
        int localPathVisibility;
        int passwordVisibility;
        int remotePropertiesVisibility;
        int proxyVisibility;
        int userVisibility;
        String localPath;
        String portText;
        String user;
        String maskedPassword;
        String proxyText;
        if (remotePropertiesDirty != 0L) {
            boolean hasRemoteProperties = remoteProperties != null;
            if (remotePropertiesDirty != 0L) {
                if (hasRemoteProperties) {
                    dirtyFlags |= 0x40000L;
                } else {
                    dirtyFlags |= 0x20000L;
                }
            }
            Proxy remotePropertiesProxy;
            String password;
            String passwordToMask;
            Integer remotePropertiesPortOrDefaultValue;
            // With null remote properties every derived value is null, the group container is
            // GONE, and each row follows its own null rule below.
            if (remoteProperties != null) {
                remotePropertiesProxy = remoteProperties.getProxy();
                password = remoteProperties.getPassword();
                user = remoteProperties.getUser();
                passwordToMask = remoteProperties.getPassword();
                localPath = remoteProperties.getLocalPath();
                remotePropertiesPortOrDefaultValue = remoteProperties.getPortOrDefaultValue();
            } else {
                remotePropertiesProxy = null;
                password = null;
                passwordToMask = null;
                remotePropertiesPortOrDefaultValue = null;
                user = null;
                localPath = null;
            }
            remotePropertiesVisibility = hasRemoteProperties ? 0 : 8;
            // String.valueOf on a null proxy gives the text "null", but proxyVisibility hides that
            // row in exactly that case.
            proxyText = String.valueOf(remotePropertiesProxy);
            boolean hasProxy = remotePropertiesProxy != null;
            boolean passwordEmpty = TextUtils.isEmpty(password);
            boolean userEmpty = TextUtils.isEmpty(user);
            // Only the maskText result is shown; the raw password is used solely to decide whether
            // the password row is visible.
            maskedPassword = CommonUtils.maskText(passwordToMask);
            // The local-path row shows for any non-null path, even an empty one, unlike the user
            // and password rows, which use isEmpty.
            boolean hasLocalPath = localPath != null;
            // safeUnbox maps a null port to 0, so with no remote properties portText is "0" while
            // its container is hidden.
            int port = ViewDataBinding.safeUnbox(remotePropertiesPortOrDefaultValue);
            if ((dirtyFlags & 0x1004L) != 0L) {
                if (hasProxy) {
                    dirtyFlags |= 0x1000000000L;
                } else {
                    dirtyFlags |= 0x800000000L;
                }
            }
            if ((dirtyFlags & 0x1004L) != 0L) {
                if (hasLocalPath) {
                    dirtyFlags |= 0x100000000L;
                } else {
                    dirtyFlags |= 0x80000000L;
                }
            }
            proxyVisibility = hasProxy ? 0 : 8;
            boolean hasPassword = !passwordEmpty;
            boolean hasUser = !userEmpty;
            localPathVisibility = hasLocalPath ? 0 : 8;
            portText = String.valueOf(port);
            if ((dirtyFlags & 0x1004L) != 0L) {
                if (hasPassword) {
                    dirtyFlags |= 0x400000000L;
                } else {
                    dirtyFlags |= 0x200000000L;
                }
            }
            if ((dirtyFlags & 0x1004L) != 0L) {
                if (hasUser) {
                    dirtyFlags |= 0x1000000L;
                } else {
                    dirtyFlags |= 0x800000L;
                }
            }
            passwordVisibility = hasPassword ? 0 : 8;
            userVisibility = hasUser ? 0 : 8;
        } else {
            localPathVisibility = 0;
            passwordVisibility = 0;
            remotePropertiesVisibility = 0;
            proxyVisibility = 0;
            userVisibility = 0;
            localPath = null;
            portText = null;
            user = null;
            maskedPassword = null;
            proxyText = null;
        }
        long labelDirty = dirtyFlags & 0x1008L;
        int labelVisibility;
        if (labelDirty != 0L) {
            // The label row shows whenever the label is non-null, including when it is an empty
            // string.
            boolean hasLabel = label != null;
            if (labelDirty != 0L) {
                dirtyFlags = hasLabel ? dirtyFlags | 0x100000L : dirtyFlags | 0x80000L;
            }
            labelVisibility = hasLabel ? 0 : 8;
        } else {
            labelVisibility = 0;
        }
        long descriptionDirty = dirtyFlags & 0x1010L;
        int descriptionVisibility;
        if (descriptionDirty != 0L) {
            // hasDescription starts true and becomes false only for null, so an empty description
            // still shows its row.
            if (description == null) {
                hasDescription = false;
            }
            if (descriptionDirty != 0L) {
                dirtyFlags = hasDescription ? dirtyFlags | 0x400000L : dirtyFlags | 0x200000L;
            }
            descriptionVisibility = hasDescription ? 0 : 8;
        } else {
            descriptionVisibility = 0;
        }
        long connectionDirty = dirtyFlags & 0x1040L;
        int moshLayoutVisibility;
        String host;
        if (connectionDirty != 0L) {
            SshProperties sshProperties;
            // A null connection or null SSH properties counts as not using mosh, which hides
            // moshLayout and leaves the command text null.
            if (connection != null) {
                sshProperties = connection.getSshProperties();
                host = connection.getHost();
            } else {
                sshProperties = null;
                host = null;
            }
            boolean connectionUseMosh;
            if (sshProperties != null) {
                moshServerCommand = sshProperties.getMoshServerCommand();
                connectionUseMosh = sshProperties.isUseMosh();
            } else {
                connectionUseMosh = false;
            }
            if (connectionDirty != 0L) {
                dirtyFlags = connectionUseMosh ? dirtyFlags | 0x10000L : dirtyFlags | 0x8000L;
            }
            // shownVisibility is 0 (VISIBLE): isUseMosh() true gives 0, false gives 8 (GONE).
            moshLayoutVisibility = !connectionUseMosh ? 8 : shownVisibility;
        } else {
            moshLayoutVisibility = 0;
            moshServerCommand = null;
            host = null;
        }
        // Each write block is guarded by the same mask that computed its values, so a view is
        // written only when the values it shows were recomputed in this pass.
        if ((dirtyFlags & 0x1081L) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView1, itemTitle);
        }
        // These ten views share the 0x1004 mask and are written together.
        if ((dirtyFlags & 0x1004L) != 0L) {
            this.mboundView10.setVisibility(remotePropertiesVisibility);
            TextViewBindingAdapter.setText(this.mboundView11, portText);
            this.mboundView12.setVisibility(userVisibility);
            TextViewBindingAdapter.setText(this.mboundView13, user);
            this.mboundView14.setVisibility(passwordVisibility);
            TextViewBindingAdapter.setText(this.mboundView15, maskedPassword);
            this.mboundView16.setVisibility(proxyVisibility);
            TextViewBindingAdapter.setText(this.mboundView17, proxyText);
            this.mboundView8.setVisibility(localPathVisibility);
            TextViewBindingAdapter.setText(this.mboundView9, localPath);
        }
        if ((dirtyFlags & 0x1010L) != 0L) {
            this.mboundView18.setVisibility(descriptionVisibility);
            TextViewBindingAdapter.setText(this.mboundView19, description);
        }
        if ((dirtyFlags & 0x1008L) != 0L) {
            this.mboundView2.setVisibility(labelVisibility);
            TextViewBindingAdapter.setText(this.mboundView3, label);
        }
        if ((dirtyFlags & 0x1101L) != 0L) {
            this.mboundView20.setVisibility(relativeDateVisibility);
            TextViewBindingAdapter.setText(this.mboundView21, itemRelativeDate);
        }
        if ((dirtyFlags & 0x1201L) != 0L) {
            this.mboundView22.setVisibility(timeVisibility);
            TextViewBindingAdapter.setText(this.mboundView23, itemTime);
        }
        // The status only sets text; this method computes no visibility for it.
        if ((dirtyFlags & 0x1401L) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView24, itemStatus);
        }
        if ((dirtyFlags & 0x1801L) != 0L) {
            this.mboundView25.setVisibility(errorMessageVisibility);
            TextViewBindingAdapter.setText(this.mboundView26, itemErrorMessage);
        }
        // The command text, host and moshLayout visibility all come from connection under mask
        // 0x1040.
        if ((dirtyFlags & 0x1040L) != 0L) {
            TextViewBindingAdapter.setText(this.mboundView5, moshServerCommand);
            TextViewBindingAdapter.setText(this.mboundView7, host);
            this.moshLayout.setVisibility(moshLayoutVisibility);
        }
        // mboundView6 follows the useMosh variable, independently of moshLayout.
        if ((dirtyFlags & 0x1002L) != 0L) {
            this.mboundView6.setVisibility(useMoshVisibility);
        }
    }
}
