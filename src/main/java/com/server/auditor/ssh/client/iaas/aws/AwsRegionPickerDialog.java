/*
 * Builds a multi-choice dialog over the region names in the RegionArray resource and pre-checks
 * the regions currently held in the activity-scoped AwsCredentialsViewModel. The view model keeps
 * its selection as one space-separated string. The constructor splits that string to tick the
 * boxes, and the OK handler rebuilds it from the checked flags. Cancel leaves the view model
 * untouched.
 */
package com.server.auditor.ssh.client.iaas.aws;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsCredentialsViewModel;

import java.util.Arrays;
import java.util.List;

public class AwsRegionPickerDialog {

    private AlertDialog dialog;
    /**
     * Parallel to the resource array: index i is true when regionArray[i] is checked. The builder,
     * the click listener and the OK handler all share this one array.
     */
    private boolean[] selectedRegions;

    public AwsRegionPickerDialog(FragmentActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String[] regionArray = activity
                .getResources()
                .getStringArray(R.array.RegionArray);
        final List<String> list = Arrays.asList(regionArray);
        selectedRegions = new boolean[regionArray.length];
        Arrays.fill(selectedRegions, false);

        final AwsCredentialsViewModel viewModel = ViewModelProviders.of(activity).get(AwsCredentialsViewModel.class);
        String region = viewModel.getRegion().getValue();
        if (region != null) {
            String[] regions = region.split(" ");
            // Names that are not in the resource array are skipped, so they are lost from the view
            // model on the next OK.
            for (String value : regions) {
                if (list.contains(value)) {
                    selectedRegions[list.indexOf(value)] = true;
                }
            }
        }

        DialogInterface.OnMultiChoiceClickListener clickListener = (dialog, which, isChecked) -> {
            selectedRegions[which] = isChecked;
        };

        DialogInterface.OnClickListener buttonClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE) return;

            // Joins the checked names in array order, each followed by a space. For example, items
            // 0 and 2 checked give regionArray[0] + " " + regionArray[2] + " ".
            String regionsString = "";
            for (int i = 0; i < selectedRegions.length; i++) {
                if (selectedRegions[i]) {
                    regionsString += regionArray[i] + " ";
                }
            }
            // When nothing is checked the empty string is stored. Otherwise the trailing space is
            // cut so the value splits cleanly on single spaces, as Ec2InstancesLoader expects.
            if (regionsString.isEmpty()) {
                viewModel.getRegion().setValue(regionsString);
            } else {
                String savedRegion = regionsString.substring(0, regionsString.length() - 1);
                viewModel.getRegion().setValue(savedRegion);
            }

            dialog.dismiss(); dialog.cancel();
        };
        dialog = builder
                .setTitle(R.string.regions)
                .setCancelable(true)
                .setMultiChoiceItems(regionArray, selectedRegions, clickListener)
                .setNegativeButton(R.string.cancel, buttonClickListener)
                .setPositiveButton(R.string.ok, buttonClickListener)
                .create();
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }
}
