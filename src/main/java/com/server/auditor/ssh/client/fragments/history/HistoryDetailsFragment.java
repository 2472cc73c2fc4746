/*
 * A plain Fragment holding the data-binding model used by the history details screen.
 * HistoryItemModel carries already formatted strings for the attempt's title, date, time, status
 * and error message, and exposes each one through a @Bindable getter.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.support.v4.app.Fragment;

/**
 * Details of a history entry (bound to layout connection_details through bindings.ConnectionDetailsBinding).
 */
public class HistoryDetailsFragment extends Fragment {

    /**
     * What the details screen shows about the connection attempt itself.
     */
    public static class HistoryItemModel extends BaseObservable {

        /**
         * All fields are final and set only in the constructor, so a bound layout sees fixed
         * values and no change notification is ever sent.
         */
        private final CharSequence title;
        private final String relativeDate;
        private final String time;
        private final String status;
        private final String errorMessage;

        public HistoryItemModel(CharSequence title, String relativeDate, String time, String status,
                                String errorMessage) {
            this.title = title;
            this.relativeDate = relativeDate;
            this.time = time;
            this.status = status;
            this.errorMessage = errorMessage;
        }

        @Bindable
        public CharSequence getTitle() {
            return title;
        }

        @Bindable
        public String getRelativeDate() {
            return relativeDate;
        }

        @Bindable
        public String getTime() {
            return time;
        }

        @Bindable
        public String getStatus() {
            return status;
        }

        @Bindable
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
