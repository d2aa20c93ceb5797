package au.gov.priravex.tmr.traffic.model;

/**
 * The position a Report carries, in degrees, as its JSON body names them.
 */
public class Location
{
	final double latitude;
	final double longitude;

	public Location(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
