// Stand-in for com.google.android.libraries.places.widget.Autocomplete (missing from the served
// places 6.x): builds the Intent that opens AutocompleteActivity and reads its result Intent.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    static final String EXTRA_PLACE = "places/place";
    static final String EXTRA_STATUS = "places/status";
    static final String EXTRA_FIELDS = "places/fields";
    static final String EXTRA_BIAS_SOUTHWEST = "places/bias_southwest";
    static final String EXTRA_BIAS_NORTHEAST = "places/bias_northeast";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        intent.setExtrasClassLoader(Place.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        intent.setExtrasClassLoader(Status.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    public static class IntentBuilder {
        private final List<Place.Field> fields;
        private LocationBias locationBias;

        /**
         * The mode is ignored here, unlike the SDK, where FULLSCREEN and OVERLAY open different
         * screens; both modes build the same Intent for AutocompleteActivity.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public IntentBuilder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        // The replacement server holds the places of one country only, so the country is not sent.
        public IntentBuilder setCountry(String country) {
            return this;
        }

        public Intent build(Context context) {
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field field : fields) {
                names.add(field.name());
            }
            Intent intent = new Intent(context, AutocompleteActivity.class).putStringArrayListExtra(EXTRA_FIELDS, names);
            if (locationBias instanceof RectangularBounds) {
                intent.putExtra(EXTRA_BIAS_SOUTHWEST, ((RectangularBounds) locationBias).getSouthwest());
                intent.putExtra(EXTRA_BIAS_NORTHEAST, ((RectangularBounds) locationBias).getNortheast());
            }
            return intent;
        }
    }
}
