/*
 * When inflated from XML, loads an HTML asset named by its styleable attribute, renders it with
 * Html.fromHtml and makes its links tappable. When created in code without attributes, it only
 * gets the link movement method.
 */
package au.gov.priravex.tmr.traffic.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import au.gov.priravex.tmr.traffic.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HtmlTextView extends AppCompatTextView {
  public static final String TAG = "HtmlTextView";

  public HtmlTextView(Context context) {
    super(context);
    init(context, null);
  }

  public HtmlTextView(Context context, AttributeSet attrs)  {
    super(context, attrs);
    init(context, attrs);
  }

  public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    // Lets link spans in the rendered HTML respond to taps.
    setMovementMethod(LinkMovementMethod.getInstance());
    if (attrs != null){
      TypedArray typedArray = getContext().obtainStyledAttributes(
          attrs,
          R.styleable.HtmlTextView);
      // Index 0 is the first attribute in the HtmlTextView styleable and is used as the asset
      // path.
      String assetName = typedArray.getString(0);
      StringBuilder buf = new StringBuilder();
      BufferedReader in = null;
      String line;
      try {
        // The inner finally closes the reader even when reading fails, and the outer catch handles
        // a close failure the same way as a read error.
        try {
          in = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));
          while ((line = in.readLine()) != null) {
            buf.append(line);
            buf.append("\n");
          }
        } finally {
          if (in != null) {
            in.close();
          }
        }
      } catch (IOException e) {
        Log.e(TAG, "error loading terms and conditions", e);
      }
      // Also runs after a read error, showing whatever lines were read before it, which may be
      // none.
      setText(Html.fromHtml(buf.toString()));
      typedArray.recycle();
    }
  }
}
