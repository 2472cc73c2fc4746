// Stand-in for the value listener of mnm seekbarpreference (com.mnm.seekbarpreference), which no registry serves.
package com.mnm.seekbarpreference;

public interface OnValueChangedListener {

    void onValueChanged(int progress);
}
