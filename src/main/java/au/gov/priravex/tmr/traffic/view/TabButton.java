/*
 * A toggle button whose plain toggle does nothing, so taps leave its checked state alone. Only
 * toggle(true) flips it.
 */
package au.gov.priravex.tmr.traffic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import au.gov.priravex.tmr.traffic.R;

public class TabButton extends ToggleButton {
  public TabButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public TabButton(Context context, AttributeSet attrs) {
    // app style resource passed as the default style
    super(context, attrs, 0, R.style.TabButton);
    init(context);
  }

  public TabButton(Context context) {
    super(context);
    init(context);
  }

  public void toggle (boolean disable) {
    if (disable) {
      super.toggle();
    }
    else {
      toggle();
    }
  }

  @Override public void toggle () {
    return;
  }

  private void init(Context context) {
    // Setting the same text for on and off means a change in checked state never changes the
    // label.
    setTextOn(getText());
    setTextOff(getText());
  }
}
