package au.gov.priravex.tmr.traffic.model;

/**
 * Holds the reported location and the photo (a base64 JPEG, or null for none), which are visible
 * within the package.
 */
public class Report
{
	Location location;
	String photo;

	public Report(Location location, String photo)
	{
		this.location = location;
		this.photo = photo;
	}
}
