package au.com.bravarel.cellar.types;

import android.os.Parcel;

import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Map;

public class Image 
	extends File
{
	public static final Creator<Image> CREATOR = new SimpleCreator<Image>(Image.class);

	private static final String SRC_DENSITY = "src_density";
	
	// This is the default if no source density is set on the image.
	private static final int DPI_IPHONE_RETINA = 326;

	public Image(Map<Object, Object> content)
	{
		super(content);
	}

	public Image(Parcel in)
	{
		super(in);
	}

	public int getSourceDensity()
	{
		int result = getInt(SRC_DENSITY);

		// A missing density (-1) or one of zero or less falls back to 326.
		if (result <= 0)
		{
			result = DPI_IPHONE_RETINA;
		}
		
		return result;
	}
}
