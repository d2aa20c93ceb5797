package au.com.bravarel.cellar.files;

import android.content.Context;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Adds authenticated access to an Amazon S3 bucket.
 */
public class DownloaderS3 extends Downloader {

    private final String secret; // Secret key used to sign auth headers
    private final String bucketName; // Name of the bucket to use
    private final String accessKey; // Amazon access key id to use
    private final String rawPrefix; // A prefix that can be added to URLs and used for auth headers

    /**
     * US locale keeps English day and month names; the zone text is left out here and getHeaders
     * appends "GMT".
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Create an Amazon S3 downloader with the specified credentials.
     * Any paths will be relative to the base of the S3 bucket.
     * @param context Application context (used for persistent data and DownloadManager)
     * @param bucketName Name of the bucket to download from
     * @param accessKey Amazon Access Key ID
     * @param secret Amazon secret key
     */
    public DownloaderS3(Context context, String bucketName, String accessKey, String secret) {
        this(context, bucketName, "", accessKey, secret);
    }

    /**
     * Create an Amazon S3 downloader with the specified credentials.
     * All paths will be prefixed using the supplied string.
     * @param context Application context (used for persistent data and DownloadManager)
     * @param bucketName Name of the bucket to download from
     * @param prefix Path prefix within the bucket
     * @param accessKey Amazon Access Key ID
     * @param secret Amazon secret key
     */
    public DownloaderS3(Context context, String bucketName, String prefix, String accessKey, String secret) {
        // Requests go to the bucket's virtual-host URL with the prefix as its path; rawPrefix
        // keeps the same path for signing.
        super(context, String.format("https://%s.s3.amazonaws.com/%s", bucketName, prefix));
        this.bucketName = bucketName;
        // fixPrefix adds a trailing slash so rawPrefix + url forms the object key path.
        rawPrefix = fixPrefix(prefix);
        this.accessKey = accessKey;
        this.secret = secret; 
    }

    /**
     * Generate the required HMAC signature to allow authentication against S3
     * @param stringToSign
     * @return A Base64 encoded signature needed for S3
     */
    private String amazonHMAC(String stringToSign) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes("UTF8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(keySpec);
        byte[] rawHmac = mac.doFinal(stringToSign.getBytes("UTF8"));
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }

    @Override
    protected Map<String, String> getHeaders(String url) {
        // One timestamp is used for both the Date header and the signature; S3 rejects the request
        // if they differ.
        String date = DATE_FORMAT.format(new Date()) + "GMT";
        String auth = null; 
        
        try {
            // String to sign: verb, empty Content-MD5 and Content-Type lines, the Date value, then
            // /bucket/key.
            String stringToSign = String.format("GET\n\n\n%s\n/%s/%s%s", date, bucketName, rawPrefix, url);
            auth = String.format("AWS %s:%s", accessKey, amazonHMAC(stringToSign));

        } catch (Exception e) {
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Date", date);
        headers.put("Authorization", auth);
        
        return headers;
    }

}
