/*
 * Lists transit vehicle kinds, with snake_case string forms that fromString maps back, and Other
 * for text that matches none.
 */
package au.gov.priravex.tmr.traffic.model;

public enum VehicleType
{
	Rail, MetroRail, Subway, Tram, Monorail, HeavyRail, CommuterTrain, HighSpeedTrain, Bus,
	IntercityBus, TrolleyBus, ShareTaxi, Ferry, CableCar, GondolaLift, Funicular, Other;

	private static final VehicleType[] lookup = VehicleType.values();

	public static VehicleType valueOf(int index)
	{
		// Index must be 0 to 16; anything else throws ArrayIndexOutOfBoundsException.
		return lookup[index];
	}

	public static VehicleType fromString(String string)
	{
		// Matching is exact and case-sensitive, so "high_speed_train" gives HighSpeedTrain but
		// "HighSpeedTrain" or null gives Other.
		for (final VehicleType vehicleType : lookup)
		{
			if (vehicleType.toString().equals(string))
			{
				return vehicleType;
			}
		}

		return Other;
	}

	@Override
	public String toString()
	{
		switch (this)
		{
			case MetroRail:

				return "metro_rail";

			case HeavyRail:

				return "heavy_rail";

			case CommuterTrain:

				return "commuter_train";

			case HighSpeedTrain:

				return "high_speed_train";

			case IntercityBus:

				return "intercity_bus";

			case TrolleyBus:

				return "trolley_bus";

			case ShareTaxi:

				return "share_taxi";

			case GondolaLift:

				return "gondola_lift";

			default:

				return name().toLowerCase();
		}
	}
}
