/*
 * Wraps a fragment's content view into the content_frame of a chosen layout. If the argument
 * without_bg is set, the frame is stretched to full width and returned at once. Otherwise, on
 * non-tablets the colored_background view turns white. LayoutUtils then sizes the frame with the
 * given top margin resource and adds a fade-in.
 */
package com.server.auditor.ssh.client.fragments.layout;

import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;

public abstract class BaseLayoutFragment extends FabFragment {

    protected View wrapWithLayout(View dataView, int layoutId) {
        return wrapWithLayoutAndMargin(dataView, layoutId, R.dimen.layout_util_default_top_margin);
    }

    protected View wrapWithLayoutAndMargin(View dataView, int layoutId, int marginRes) {
        View fragmentView = View.inflate(getActivity(), layoutId, null);
        ViewGroup rootView = (ViewGroup) fragmentView.findViewById(R.id.content_frame);
        rootView.addView(dataView);
        if (getArguments() != null && getArguments().getBoolean("without_bg")) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            rootView.setLayoutParams(layoutParams);
            return fragmentView;
        }
        View contentFrame = fragmentView.findViewById(R.id.colored_background);
        // The white background is applied only when isTablet is false and the layout contains a
        // colored_background view.
        if (contentFrame != null && !getActivity().getResources().getBoolean(R.bool.isTablet)) {
            setWhiteBackground(contentFrame);
        }
        LayoutUtils.applyLayoutWidth(fragmentView, rootView, marginRes);
        LayoutUtils.setFadeInAnimation(fragmentView);
        return fragmentView;
    }

    private void setWhiteBackground(View contentFrame) {
        contentFrame.setBackgroundColor(getResources().getColor(R.color.white));
    }

}
