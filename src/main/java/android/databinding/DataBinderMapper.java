/*
 * Maps each data-bound layout id to its generated binding class, and maps back from a root view's
 * tag and from a bindable-property id to the matching name. getDataBinder checks that the view's
 * tag matches the layout id before it builds PortForwardingBinding, ConnectionDetailsBinding or
 * NavigationHintsBinding. getLayoutId is the reverse lookup from tag to layout id.
 * convertBrIdToString indexes a fixed name table whose positions follow the BR ids.
 */
package android.databinding;

import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.bindings.ConnectionDetailsBinding;
import com.server.auditor.ssh.client.bindings.NavigationHintsBinding;
import com.server.auditor.ssh.client.bindings.PortForwardingBinding;

/**
 * What the data binding compiler generates for the app: maps each data-bound layout to its binding class.
 * A data-bound layout's root view carries the tag "layout/&lt;name&gt;_0".
 */
class DataBinderMapper {

    static final int TARGET_MIN_SDK = 16;

    public DataBinderMapper() {
    }

    /**
     * A null tag throws before the layout id is looked at, so this holds even for layout ids not
     * listed here. A known layout id with any other tag throws IllegalArgumentException.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutId == R.layout.port_forwarding_create_fragment) {
            // equals is called on the string literal, so a tag that is not a String never matches
            // and falls through to the exception.
            if ("layout/port_forwarding_create_fragment_0".equals(tag)) {
                return new PortForwardingBinding(bindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for port_forwarding_create_fragment is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.connection_details) {
            if ("layout/connection_details_0".equals(tag)) {
                return new ConnectionDetailsBinding(bindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for connection_details is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.navigation_hints) {
            if ("layout/navigation_hints_0".equals(tag)) {
                return new NavigationHintsBinding(bindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for navigation_hints is invalid. Received: " + tag);
        }
        // Layout ids other than the three listed give null instead of an exception.
        return null;
    }

    /**
     * Returns null whatever views and layout id are passed.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    /**
     * Reverse of getDataBinder's tag check: "layout/connection_details_0" gives
     * R.layout.connection_details, and a null or unlisted tag gives 0.
     */
    int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/port_forwarding_create_fragment_0":
                return R.layout.port_forwarding_create_fragment;
            case "layout/connection_details_0":
                return R.layout.connection_details;
            case "layout/navigation_hints_0":
                return R.layout.navigation_hints;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // The valid range is 0 to 23 for the 24 slots. For example, -1 or 24 gives null. Id 10 is
        // in range but its slot holds null, so it also gives null; BR defines no id 10.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        /**
         * The array index equals the BR constant, so sKeys[18] is "viewModel", matching
         * BR.viewModel = 18. Reordering the entries breaks that match.
         */
        static String[] sKeys = new String[]{
                "_all", "useMosh", "title", "boundAddress", "connection", "time", "description", "errorMessage",
                "handler", "destHost", null, "message", "localPort", "properties", "remoteProperties", "label",
                "relativeDate", "destPort", "viewModel", "rule", "adapter", "status", "item", "ruleType"};
    }
}
