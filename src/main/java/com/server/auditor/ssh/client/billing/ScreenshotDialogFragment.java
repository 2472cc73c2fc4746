/*
 * Shows one drawable resource full screen in a transparent, title-less dialog, using a Fresco
 * SimpleDraweeView. The caller must put the resource ID in the arguments under "extra_image_id". A
 * tap anywhere on the root view dismisses the dialog.
 */
package com.server.auditor.ssh.client.billing;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.server.auditor.ssh.client.R;

public class ScreenshotDialogFragment extends DialogFragment {

    private int imageId;
    private SimpleDraweeView screenshotView;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // getInt returns 0 when the key is absent. getArguments() must be non-null here, or this
        // line throws.
        imageId = getArguments().getInt("extra_image_id");

        // The full-screen flag and no-title feature are set before the layout is inflated, because
        // window features must be requested before content is attached.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.screenshot_dialog_fragment, container);
        // The whole root view is the tap target, so tapping the image or the area around it closes
        // the dialog.
        rootView.setOnClickListener(view -> dismiss());
        screenshotView = (SimpleDraweeView) rootView.findViewById(R.id.screenshot);
        screenshotView.setActualImageResource(imageId);

        return rootView;
    }
}
