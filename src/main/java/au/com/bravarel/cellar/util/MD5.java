/*
 * Computes MD5 digests of a file, a stream or a string as lowercase hexadecimal text. The file and
 * string forms convert their input and then hash it the same way. A missing algorithm or a read
 * error is logged and gives an empty string.
 */
package au.com.bravarel.cellar.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public static String digest(File f) throws FileNotFoundException {
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			// The stream is closed in finally even if hashing fails; only FileNotFoundException
			// reaches the caller.
			return digest(is);
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	public static String digest(InputStream is) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");

			byte[] buffer = new byte[4096];
			int bytesRead = is.read(buffer);
			// Reads in 4 KB chunks until read returns zero or -1; the caller still owns the stream
			// and must close it.
			while (bytesRead > 0) {
				digest.update(buffer, 0, bytesRead);
				bytesRead = is.read(buffer);
			}

			byte[] hash = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < hash.length; ++i) {
				// Masking with 0xFF makes the byte unsigned before formatting, so -1 becomes "ff";
				// the 16-byte MD5 gives 32 characters.
				hexString.append(String.format("%02x", 0xFF & hash[i]));
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException nsae) {
			CL.e("Could not create MD5 of stream", nsae);
		} catch (IOException ioe) {
			CL.e("Could not create MD5 of stream", ioe);
		}
		return "";
	}

	public static String digest(String str) {
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes;
			try {
				bytes = str.getBytes("UTF8");
			} catch (UnsupportedEncodingException nee) {
				// Falls back to the platform default charset if UTF-8 is not available.
				bytes = str.getBytes();
			}
			byte[] messageDigest = digest.digest(bytes);

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; ++i) {
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException nsae) {
			CL.e("Could not create MD5 of string", nsae);
		}
		return "";
	}
}
