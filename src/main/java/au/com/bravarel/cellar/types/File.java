/*
 * Describes a stored file by its recorded length, MD5 and MIME type, and checks a file on disk
 * against them. validate compares the length first and computes the digest only when that passes
 * and checkMd5 is set. A missing length or MD5 counts as a match, and a FileNotFoundException from
 * the digest gives false.
 */
package au.com.bravarel.cellar.types;

import android.os.Parcel;

import au.com.bravarel.cellar.util.MD5;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Map;

public class File 
	extends Bottle
{
	public static final Creator<File> CREATOR = new SimpleCreator<File>(File.class);

	private static final String FILENAME = "filename";
	private static final String LENGTH = "length";
	private static final String MD5_ = "md5";
	private static final String MIMETYPE = "mimetype";
	
	public File(Map<Object, Object> content)
	{
		super(content);
	}

	public File(Parcel in)
	{
		super(in);
	}
	
	public boolean validate(java.io.File file)
	{
		return validate(file, true);
	}
	
	public boolean validate(java.io.File file, boolean checkMd5)
	{
		boolean passed = false;
		
		if (file != null)
		{
			try
			{
				if (checkLength(file.length()))
				{
					if (checkMd5)
					{
						passed = checkMd5(MD5.digest(file));
					}
					else
					{
						passed = true;
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				;
			}
		}
		
		return passed;
	}
	
	/**
	 * A missing length reads as -1 from getInt, so any recorded length of zero or less skips the
	 * check.
	 */
	public boolean checkLength(long length)
	{
		int bottleLength = length();
		
		if (bottleLength <= 0)
		{
			return true;
		}
		
		return (length == length());
	}

	public boolean checkMd5(String md5)
	{
		String bottleMd5 = getMd5();
		
		if (bottleMd5 == null)
		{
			return true;
		}
		
		return md5.equals(bottleMd5);
	}

	/**
	 * Prefixes the filename with the docid, so id "File|ab" and filename "x.png" give
	 * "File|ab_x.png"; without a filename the result is the docid alone.
	 */
	public String getLocalFilename()
	{
		String filename = getString(FILENAME);
		String id = getRemoteFilename();
		
		return (filename == null) ? id : String.format(Locale.ENGLISH, "%s_%s", id, filename);
	}
	
	public String getMd5()
	{
		return getString(MD5_);
	}
	
	public String getMimetype()
	{
		return getString(MIMETYPE);
	}

	public String getRemoteFilename()
	{
		return getId();
	}
	
	public int length()
	{
		return getInt(LENGTH);
	}
}
