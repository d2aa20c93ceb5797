// Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode (missing
// from the served places 6.x). Both modes open the same AutocompleteActivity screen.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
