/*
 * Draws a horizontal row of filled circles centred in the view, with the circle at selectedIndex
 * in the selected colour and the rest in the unselected colour. Both colours and the gap between
 * circles come from resources in init, and the radius is set at layout to half the view height.
 * onDraw places dotCount circles from those values.
 */
package au.gov.priravex.tmr.traffic.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import au.gov.priravex.tmr.traffic.R;

public class DotsProgressBar extends View {
  private int selectedColour;
  private int unselectedColour;
  private float margin;
  private int dotCount;
  private int selectedIndex;
  private int widthSize;
  private int heightSize;
  private Paint paint;
  private int radius;

  public DotsProgressBar (Context context) {
    super(context);
    init(context);
  }

  public DotsProgressBar (Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public DotsProgressBar (Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    Resources resources = context.getResources();
    unselectedColour = resources.getColor(R.color.light_grey);
    selectedColour = resources.getColor(R.color.tmr_yellow);
    margin = resources.getDimension(R.dimen.space1);
  }

  /**
   * Does not call invalidate, so a new count appears only at the next redraw.
   */
  public void setDotCount(int dotCount) {
    this.dotCount = dotCount;
  }

  public int getDotCount() {
    return dotCount;
  }

  /**
   * An index outside 0 to dotCount-1 leaves every dot unselected.
   */
  public void setSelectedIndex(int selectedIndex) {
    this.selectedIndex = selectedIndex;
    this.invalidate();
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (changed) {
      widthSize = Math.abs(right - left);
      heightSize = Math.abs(top - bottom);
      // The dot diameter equals the view height.
      radius = heightSize / 2;
    }
  }

  @Override protected void onDraw (Canvas canvas) {
    super.onDraw(canvas);
    if (paint == null) {
      paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }
    // Gives the centre x of the first dot. Between the two outer centres the row spans (2n-2)r
    // plus (n-1) margins, and half the remaining width is the offset. For example, width 100,
    // height 10 (r 5), n 3 and margin 4 give (100-20-8)/2 = 36, so the centres fall at 36, 50 and
    // 64.
    float left = (widthSize - (2 * dotCount - 2) * radius - margin * (dotCount - 1)) / 2;
    float top = heightSize / 2;
    for (int i = 0; i < dotCount; ++i) {
      if (i == selectedIndex) {
        paint.setColor(selectedColour);
      }
      else {
        paint.setColor(unselectedColour);
      }
      canvas.drawCircle((left), top, radius, paint);
      left += radius * 2 + margin;
    }
  }
}
