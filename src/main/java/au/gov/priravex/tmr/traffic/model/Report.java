package au.gov.priravex.tmr.traffic.model;

/**
 * Holds the reported location, which is visible within the package.
 */
public class Report
{
	Location location;

	public Report(Location location)
	{
		this.location = location;
	}
}
