// Stand-in for com.google.android.libraries.places.api.model.LocationBias (the served places 6.x
// is not used, see Places): an area whose places an autocomplete search lists first.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
