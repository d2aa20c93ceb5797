// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction (the served
// places 6.x is not used, see Places): one place found by an autocomplete search, its text being
// the place's name and address. Matches are not marked, so the style given to getFullText is unused.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String placeId;
    private final String fullText;

    public AutocompletePrediction(String placeId, String fullText) {
        this.placeId = placeId;
        this.fullText = fullText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return new SpannableString(fullText);
    }
}
