/*
 * Builds the public transport disclaimer item: a header plus a sentence in which four phrases are
 * clickable spans. Three of the spans open web pages through goToUrl, and one opens the phone
 * dialer through dialNumber. Both helpers fire an intent only when some installed activity can
 * handle it, so a tap does nothing on devices without a browser or dialer. Each span's click
 * handler keeps the Context passed to getPublicTransportDisclaimerItem.
 */
package au.gov.priravex.tmr.traffic.menu.items;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;

import au.gov.priravex.tmr.traffic.R;

/**
 * Helper class needed for InformationMenuItems to open URLs or call numbers when Translink links are clicked.
 */
public class TranslinkDisclaimerHelper {

    /**
     * These are package-visible entry points over the private dialNumber and goToUrl.
     */
    static void callNumber(String telNumStr, Context context) { dialNumber(telNumStr, context); }

    static void openUrl(String url, Context context) { goToUrl(url, context); }

    private static void dialNumber(String telNumStr, Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not
        // place the call.
        intent.setData(Uri.parse("tel:" + telNumStr));
        // resolveActivity returns null when no app handles the intent; skipping startActivity then
        // avoids ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) context.startActivity(intent);
    }

    public static InformationMenuItem getPublicTransportDisclaimerItem(final Context context) {
        SpannableStringBuilder disclaimerBuilder = new SpannableStringBuilder();
        String translinkName = "TransLink";

        disclaimerBuilder.append("Data provided by ");
        disclaimerBuilder.append(translinkName);
        // Each span is set right after its text is appended, so the range is from the length minus
        // the phrase length up to the length. For example, "Data provided by " is 17 chars and the
        // name is 9, giving 17 to 26.
        disclaimerBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://translink.com.au", context);
            }
        }, disclaimerBuilder.length() - translinkName.length(), disclaimerBuilder.length(), 0);
        disclaimerBuilder.append(". Download ");

        String mtlName = "MyTransLink app";
        disclaimerBuilder.append(mtlName);
        disclaimerBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://translink.com.au/plan-your-journey/mytranslink", context);
            }
        }, disclaimerBuilder.length() - mtlName.length(), disclaimerBuilder.length(), 0);
        disclaimerBuilder.append(", visit ");
        String transLinkUrlTxt = "translink.com.au";
        disclaimerBuilder.append(transLinkUrlTxt);
        disclaimerBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openUrl("https://translink.com.au", context);
            }
        }, disclaimerBuilder.length()-transLinkUrlTxt.length(), disclaimerBuilder.length(), 0);
        disclaimerBuilder.append(" or call ");
        String translinkPhoneNumText = "13 12 30";
        disclaimerBuilder.append(translinkPhoneNumText);
        // The span covers the spaced number as displayed.
        disclaimerBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The dialer receives the digits without the spaces that the visible text has.
                callNumber("131230", context);
            }
        }, disclaimerBuilder.length() - translinkPhoneNumText.length(), disclaimerBuilder.length(), 0);
        disclaimerBuilder.append(".");

        String header = "TransLink Routes";

        // The header goes in as a plain string, and the spanned builder becomes the item's body.
        return new InformationMenuItem(R.id.translink_disclaimer_item, header, disclaimerBuilder);
    }


    /**
     * ACTION_VIEW on an http(s) URI is handled by a browser or by an app registered for that link.
     */
    private static void goToUrl(String url, Context context) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
