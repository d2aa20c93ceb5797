/*
 * Loads stored CarPark records from the MoveCellar store through BottleLoader, and reads them from
 * local storage alone while the "carparks" data counts as recently synced.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;

import au.com.bravarel.cellar.data.BottleLoader;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.CarPark;

public class CarParkLoader extends BottleLoader {
    public CarParkLoader(Context context) {
        super(context, MoveCellar.getInstance(context), CarPark.class.getSimpleName());
    }

    @Override
    protected boolean checkLocalOnly() {
        return MoveCellar.getInstance(getContext()).isRecentlySynced("carparks");
    }

    public static final int ID = R.id.carpark_loader_id;

}
