/*
 * Binds a single message event onto a layout of 28 views. The message's text is copied into
 * thirteen text views, while thirteen hint views are only found by resource id and exposed as
 * public fields. setMessage stores the event, sets dirty bit 1 and requests a rebind, and
 * invalidateAll sets bit 2. executeBindings clears the flags under the lock and rewrites all
 * thirteen texts when either bit is set. No observable fields are registered, so changes inside an
 * event that is already set appear only after setMessage or invalidateAll runs again.
 */
package com.server.auditor.ssh.client.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

public class NavigationHintsBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps each hint view's resource id to its slot (15–27) in the array that mapBindings returns,
     * so these views are found by id rather than by tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    public final TextView hint1View;
    @NonNull
    public final TextView hint10View;
    @NonNull
    public final TextView hint11View;
    @NonNull
    public final TextView hint12View;
    @NonNull
    public final TextView hint13View;
    @NonNull
    public final TextView hint2View;
    @NonNull
    public final TextView hint3View;
    @NonNull
    public final TextView hint4View;
    @NonNull
    public final TextView hint5View;
    @NonNull
    public final TextView hint6View;
    @NonNull
    public final TextView hint7View;
    @NonNull
    public final TextView hint8View;
    @NonNull
    public final TextView hint9View;
    @NonNull
    private final ScrollView mboundView0;
    @NonNull
    private final TextView mboundView10;
    @NonNull
    private final TextView mboundView11;
    @NonNull
    private final TextView mboundView12;
    @NonNull
    private final TextView mboundView13;
    @NonNull
    private final TextView mboundView14;
    @NonNull
    private final LinearLayout mboundView1;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final TextView mboundView4;
    @NonNull
    private final TextView mboundView5;
    @NonNull
    private final TextView mboundView6;
    @NonNull
    private final TextView mboundView7;
    @NonNull
    private final TextView mboundView8;
    @NonNull
    private final TextView mboundView9;
    @Nullable
    private SshNavigationDrawerActivity.MessageEvent mmessage;
    /**
     * Bit 1 means the message changed and bit 2 means invalidateAll; starting at -1 keeps
     * hasPendingBindings true until the constructor's invalidateAll sets 2.
     */
    private long mDirtyFlags = -1;
    static {
        // Slots do not follow hint numbers (hint12 is 21, hint13 is 27), and the constructor's
        // casts must use the same indices.
        sViewsWithIds.put( R.id.hint1, 15);
        sViewsWithIds.put( R.id.hint2, 16);
        sViewsWithIds.put( R.id.hint3, 17);
        sViewsWithIds.put( R.id.hint4, 18);
        sViewsWithIds.put( R.id.hint5, 19);
        sViewsWithIds.put( R.id.hint6, 20);
        sViewsWithIds.put( R.id.hint12, 21);
        sViewsWithIds.put( R.id.hint7, 22);
        sViewsWithIds.put( R.id.hint8, 23);
        sViewsWithIds.put( R.id.hint9, 24);
        sViewsWithIds.put( R.id.hint10, 25);
        sViewsWithIds.put( R.id.hint11, 26);
        sViewsWithIds.put( R.id.hint13, 27);
    }
    public NavigationHintsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Zero observable-field slots, which matches onFieldChange always returning false.
        super( bindingComponent, root, 0);
        // 28 is the 15 tagged views (0–14) plus the 13 hint views (15–27).
        Object[] bindings = mapBindings( bindingComponent, root, 28, sIncludes, sViewsWithIds);
        // The hint views are captured for callers but no data is bound to them here.
        this.hint1View = ( TextView) bindings[15];
        this.hint10View = ( TextView) bindings[25];
        this.hint11View = ( TextView) bindings[26];
        this.hint12View = ( TextView) bindings[21];
        this.hint13View = ( TextView) bindings[27];
        this.hint2View = ( TextView) bindings[16];
        this.hint3View = ( TextView) bindings[17];
        this.hint4View = ( TextView) bindings[18];
        this.hint5View = ( TextView) bindings[19];
        this.hint6View = ( TextView) bindings[20];
        this.hint7View = ( TextView) bindings[22];
        this.hint8View = ( TextView) bindings[23];
        this.hint9View = ( TextView) bindings[24];
        this.mboundView0 = ( ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = ( LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = ( TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = ( TextView) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = ( TextView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = ( TextView) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = ( TextView) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView2 = ( TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = ( TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = ( TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = ( TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = ( TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = ( TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = ( TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = ( TextView) bindings[9];
        this.mboundView9.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
    public void invalidateAll() {
        synchronized(this) {
            // Replaces the flags with bit 2, which mask 3 in executeBindings also tests, so every
            // text is rewritten.
            mDirtyFlags = 2;
        }
        requestRebind();
    }
    protected boolean onFieldChange( int localFieldId, Object object, int fieldId) {
        return false;
    }

    public boolean setVariable( int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 11 belongs to this layout; any other id returns false, and a value of the wrong
        // type throws ClassCastException.
        if (11 == variableId) {
            setMessage( (SshNavigationDrawerActivity.MessageEvent) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }
    public void setMessage(@Nullable SshNavigationDrawerActivity.MessageEvent message) {
        this.mmessage = message;
        synchronized(this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags under the lock, so a setMessage during this pass is kept for
        // the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SshNavigationDrawerActivity.MessageEvent message = mmessage;
        String messageMessage = null;

        if ((dirtyFlags & 3) != 0) {

                // A null event leaves messageMessage null, and every bound text view then receives
                // null.
                if (message != null) {
                    messageMessage = message.getMessage();
                }

        }
        if ((dirtyFlags & 3) != 0) {

            // All thirteen views (mboundView2–14) show the same string; mboundView0, mboundView1
            // and the hint views are left untouched.
            TextViewBindingAdapter.setText(this.mboundView10, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView11, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView12, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView13, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView14, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView2, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView3, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView4, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView5, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView6, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView7, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView8, messageMessage);
            TextViewBindingAdapter.setText(this.mboundView9, messageMessage);
        }
    }
}
