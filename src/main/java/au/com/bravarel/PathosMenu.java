/*
 * Lays out a radial pop-out menu: child 0 is a centre button built from styled attributes, and
 * each later child sits on an arc around it, spaced by a fixed angle. onMeasure and onLayout both
 * call calcLayout, which fills mViewRects (one rect per child, shifted so the smallest left and
 * top are zero) and mBounds; onLayout then lays the children out and records the items in
 * mChildViews. Touching the centre flips mOpen, and setOpenMenu animates each item out of or back
 * into the centre, staggered, showing or hiding it and attaching or detaching its click listener.
 * Items and listeners are paired by position.
 */
package au.com.bravarel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PathosMenu
		extends
		ViewGroup {

	public PathosMenu(
			Context context) {

		super(
				context);
	}

	/**
	 * Builds the centre ImageView as child 0 from the menuImage attribute and reads the arc
	 * settings; with no attribute set it returns before creating that view.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public PathosMenu(
			final Context context,
			AttributeSet attrs) {

		super(
				context,
				attrs);

		if (attrs == null) {
			return;
		}

		TypedArray a =
				getContext().obtainStyledAttributes(
						attrs,
						R.styleable.PathosMenu,
						0,
						0);

		Drawable menuImage =
				a.getDrawable(
						R.styleable.PathosMenu_menuImage);

		mMenuView =
				new ImageView(
						context);

		if (menuImage != null) {
			mMenuView.setImageDrawable(
					menuImage);
		}

		addView(
				mMenuView);

		// Tapping the centre button toggles the menu
		mMenuView.setOnTouchListener(
				(v, event) -> {
					// Returning true consumes every touch, so the toggle fires on the press itself
					// and no click reaches the centre view.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mOpen = !mOpen;
						setOpenMenu();
					}
					return true;
				});

		mArcLength =
				a.getDimensionPixelSize(
						R.styleable.PathosMenu_arcLength,
						DEFAULT_ARC_LENGTH);

		// Angles come in degrees and are kept in radians for Math.cos and Math.sin; 90 becomes
		// about 1.5708.
		mStartAngle =
				a.getFloat(
						R.styleable.PathosMenu_startAngle,
						(float) DEFAULT_START_ANGLE)
						* Math.PI
						/ 180.0;

		// The default spacing is 45 degrees, so with a start of 0 the items sit at 0, 45, 90
		// degrees and so on.
		mAngleDelta =
				a.getFloat(
						R.styleable.PathosMenu_angleDelta,
						45) * Math.PI
						/ 180.0;

		mAnimate =
				a.getBoolean(
						R.styleable.PathosMenu_animate,
						true);

		// The TypedArray goes back to the pool after the last read, so no attribute may be read
		// from it after this.
		a.recycle();
	}

	/**
	 * Builds a rect of the given size centred on a point, truncating each edge toward zero; centre
	 * x 35.36 with width 40 gives left 15 and right 55.
	 */
	static Rect centeredRect(
			double centerX,
			double centerY,
			int width,
			int height) {

		double hwidth = width * 0.5;
		double hheight = height * 0.5;

		return new Rect(
				(int) (centerX - hwidth),
				(int) (centerY - hheight),
				(int) (centerX + hwidth),
				(int) (centerY + hheight));
	}

	/**
	 * Returns the smallest rect covering both inputs, the union used to grow mBounds.
	 */
	static Rect enclosedRect(
			Rect r1,
			Rect r2) {

		return new Rect(
				Math.min(
						r1.left,
						r2.left),
				Math.min(
						r1.top,
						r2.top),
				Math.max(
						r1.right,
						r2.right),
				Math.max(
						r1.bottom,
						r2.bottom));
	}

	/**
	 * Grows r by arcRadius on every side, so its width and height each gain twice arcRadius.
	 */
	static Rect inflate(
			Rect r,
			int arcRadius) {

		return new Rect(
				r.left - arcRadius,
				r.top - arcRadius,
				r.right + arcRadius,
				r.bottom + arcRadius);
	}

	/**
	 * Adds a menu item and stores its listener at the next index of mListeners, which setOpenMenu
	 * and initChildVisibility read by item position. Clearing mChildViews makes the next onLayout
	 * place every child again and rebuild the item list.
	 */
	public void addView(
			View view,
			OnClickListener listener) {

		super.addView(
				view);

		mListeners.add(
				listener);

		view.setOnClickListener(
				listener);

		mChildViews = null;
	}

	/**
	 * Places child 0 at the origin and each later child at distance mArcLength along the current
	 * angle, which advances by mAngleDelta per item. With a 40x40 centre and arc 50, the centre is
	 * (-20,-20,20,20) and the first item at angle 0 is (30,-20,70,20), so mBounds is
	 * (-20,-20,70,20), 90 wide and 40 high; every rect is then shifted by (20,20).
	 */
	void calcLayout() {

		mViewRects =
				new ArrayList<>();

		double angle =
				mStartAngle;

		// Starting from an empty rect at the origin keeps the centre point inside the bounds.
		mBounds =
				new Rect(
						0,
						0,
						0,
						0);

		for (int ix =
				0, len =
						getChildCount() ; ix < len; ix++) {

			boolean isCentre =
					ix == 0;

			View view =
					getChildAt(
							ix);

			measureViewWrapContent(
					view);

			double cx =
					!isCentre
							? mArcLength
									* Math.cos(
											angle)
							: 0;

			// The sign is flipped because screen y grows downward, so positive angles place items
			// above the centre.
			double cy =
					!isCentre
							? -mArcLength
									* Math.sin(
											angle)
							: 0;

			if (!isCentre) {
				angle +=
						mAngleDelta;
			}

			Rect rectB =
					centeredRect(
							cx,
							cy,
							view.getMeasuredWidth(),
							view.getMeasuredHeight());

			mViewRects.add(
					rectB);

			mBounds =
					enclosedRect(
							mBounds,
							rectB);
		}

		// Only the rects are shifted; mBounds keeps its unshifted edges, and only its width and
		// height are read.
		int dx =
				-mBounds.left;

		int dy =
				-mBounds.top;

		for (Rect r : mViewRects) {
			r.offset(dx, dy);
		}
	}

	/**
	 * Turns the centre button 45 degrees counter-clockwise about its centre when opening and back
	 * to 0 when closing, over 100 ms; fill-after holds the end angle.
	 */
	Animation createMenuButtonOpenAnimation() {

		final Animation shrinkAnimation =
				new RotateAnimation(
						mOpen
								? 0
								: -45,
						mOpen
								? -45
								: 0,
						Animation.RELATIVE_TO_SELF,
						0.5f,
						Animation.RELATIVE_TO_SELF,
						0.5f);

		shrinkAnimation.setStartOffset(
				0);

		shrinkAnimation.setDuration(
				100);

		shrinkAnimation.setInterpolator(
				new DecelerateInterpolator());

		shrinkAnimation.setFillAfter(
				true);

		return shrinkAnimation;
	}

	/**
	 * Builds one item's fade plus fly-and-spin animation for the current mOpen. The offsets run
	 * from the item's laid-out corner to the centre's: centre left 20 and item left 70 give -50,
	 * so opening starts the item over the centre and ends it in place, and closing runs the
	 * reverse.
	 */
	Animation createMenuItemOpenAnimation(
			int startOffset,
			Rect targetV) {

		Rect centreV =
				mViewRects.get(
						0);

		// Passing true makes the set's decelerate interpolator apply to both child animations.
		AnimationSet transformationResult =
				new AnimationSet(
						true);

		transformationResult.setInterpolator(
				new DecelerateInterpolator());

		Animation alphaAnim =
				new AlphaAnimation(
						mOpen
								? 0.0f
								: 1.0f,
						mOpen
								? 1.0f
								: 0.0f);

		alphaAnim.setStartOffset(
				startOffset);

		alphaAnim.setDuration(
				300);

		alphaAnim.setFillAfter(
				true);

		boolean open =
				mOpen;

		// Items fly out from (or back into) the centre button while spinning
		Animation translateRotateAnim =
				new RotateTranslateAnimation(
						open
								? centreV.left
										- targetV.left
								: 0,
						open
								? 0
								: centreV.left
										- targetV.left,
						open
								? centreV.top
										- targetV.top
								: 0,
						open
								? 0
								: centreV.top
										- targetV.top,
						open
								? -180
								: 0,
						open
								? 0
								: -180);

		translateRotateAnim.setStartOffset(
				startOffset);

		translateRotateAnim.setDuration(
				300);

		translateRotateAnim.setFillAfter(
				true);

		transformationResult.addAnimation(
				alphaAnim);

		transformationResult.addAnimation(
				translateRotateAnim);

		transformationResult.setFillAfter(
				true);

		return transformationResult;
	}

	public boolean getAnimate() {

		return mAnimate;
	}

	/**
	 * Sets every item's visibility and listener straight to the state mOpen names, without
	 * animation; item ix takes mListeners entry ix.
	 */
	void initChildVisibility() {

		for (int ix =
				0, len =
						mChildViews.size() ; ix < len; ix++) {

			View v =
					mChildViews.get(
							ix);

			if (mOpen) {

				v.setVisibility(
						View.VISIBLE);

				v.setOnClickListener(
						mListeners.get(
								ix));

			} else {

				v.setVisibility(
						View.INVISIBLE);

				v.setOnClickListener(
						null);
			}
		}
	}

	/**
	 * Measuring with UNSPECIFIED lets each child take its own preferred size, whatever the parent
	 * offers.
	 */
	void measureViewWrapContent(
			View view) {

		view.measure(
				MeasureSpec.makeMeasureSpec(
						0,
						MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(
						0,
						MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Recomputes the rects on every pass but lays children out only when mChildViews is null, that
	 * is on the first pass or after addView; the l, t, r, b arguments are not used because the
	 * rects already start at zero.
	 */
	@Override
	protected void onLayout(
			boolean changed,
			int l,
			int t,
			int r,
			int b) {

		calcLayout();

		if (mChildViews == null) {

			mChildViews =
					new ArrayList<>();

			for (int ix =
					0, len =
							getChildCount() ; ix < len; ix++) {

				Rect rectC =
						mViewRects.get(
								ix);

				View view =
						getChildAt(
								ix);

				view.layout(
						rectC.left,
						rectC.top,
						rectC.right,
						rectC.bottom);

				// Child 0 is the centre button, so mChildViews holds only items, and item ix sits
				// at mViewRects index ix + 1.
				if (ix > 0) {

					mChildViews.add(
							view);
				}
			}
		}

		if (!mOpen && mMenuView != null) {
			// When closed, the button is drawn above the collapsed items. A raised Z does that
			// without moving it from the first place, which calcLayout keeps for the centre.
			mMenuView.setTranslationZ(1);
			mMenuView.invalidate();
		}

		// Runs on every layout, so a relayout snaps items to the state of mOpen.
		initChildVisibility();
	}

	/**
	 * Ignores the incoming specs and reports the size of the union of all child rects.
	 */
	@Override
	protected void onMeasure(
			int widthMeasureSpec,
			int heightMeasureSpec) {

		calcLayout();

		setMeasuredDimension(
				mBounds.width(),
				mBounds.height());
	}

	public void setAnimate(
			boolean animate) {

		mAnimate =
				animate;
	}

	/**
	 * Relies on onLayout having filled mChildViews and mViewRects. Each item's animation starts
	 * 100 ms after the previous one, so the third item waits 200 ms.
	 */
	void setOpenMenu() {

		Log.d(
				kTag,
				"Set open menu: menu open "
						+ mOpen);

		if (mAnimate) {
			Animation mainAnim =
					createMenuButtonOpenAnimation();

			mMenuView.startAnimation(
					mainAnim);
		}

		// Captured so each listener acts on the direction this run was started for, even if mOpen
		// flips before it fires.
		boolean menuOpen =
				mOpen;

		int ix =
				0;

		for (View v : mChildViews) {

			OnClickListener listener =
					mListeners.get(ix);

			int startOffset =
					ix * 100;

			Animation anim =
					createMenuItemOpenAnimation(
							startOffset,
							mViewRects.get(
									ix
											+ 1));

			// Opening shows the item and attaches its listener when its animation starts; closing
			// hides and detaches it only when the animation ends, so it stays visible while it
			// flies back.
			anim.setAnimationListener(
					new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(
								Animation a) {

							if (!menuOpen) {
								v.setVisibility(
										View.INVISIBLE);
								v.setOnClickListener(
										null);
							}
						}

						@Override
						public void onAnimationRepeat(
								Animation a) {

						}

						@Override
						public void onAnimationStart(
								Animation a) {

							if (menuOpen) {
								v.setVisibility(
										View.VISIBLE);
								v.setOnClickListener(
										listener);
							}
						}
					});

			v.startAnimation(
					anim);

			ix++;
		}
	}

	/**
	 * Adds a rotation about the view's own centre to a plain translation, so an item spins while
	 * it moves.
	 */
	static class RotateTranslateAnimation
			extends
			TranslateAnimation {

		float mFromAngle;

		float mPivotX;

		float mPivotY;

		float mToAngle;

		public RotateTranslateAnimation(
				float fromXDelta,
				float toXDelta,
				float fromYDelta,
				float toYDelta,
				float fromAngle,
				float toAngle) {

			super(
					fromXDelta,
					toXDelta,
					fromYDelta,
					toYDelta);

			mFromAngle =
					fromAngle;

			mToAngle =
					toAngle;
		}

		/**
		 * The translation is written first and the rotation pre-concatenated, so the view turns
		 * about its centre before being moved. Going from -180 to 0, time 0.5 gives -90 degrees.
		 */
		@Override
		protected void applyTransformation(
				float interpolatedTime,
				Transformation t) {

			float angle =
					mFromAngle
							+ (mToAngle
									- mFromAngle)
									* interpolatedTime;

			super.applyTransformation(
					interpolatedTime,
					t);

			final Matrix matrix =
					t.getMatrix();

			matrix.preRotate(
					angle,
					mPivotX,
					mPivotY);
		}

		/**
		 * The pivots resolve to half the view's width and height once its size is known.
		 */
		@Override
		public void initialize(
				int width,
				int height,
				int parentWidth,
				int parentHeight) {

			super.initialize(
					width,
					height,
					parentWidth,
					parentHeight);

			mPivotX =
					resolveSize(
							Animation.RELATIVE_TO_SELF,
							0.5f,
							width,
							parentWidth);

			mPivotY =
					resolveSize(
							Animation.RELATIVE_TO_SELF,
							0.5f,
							height,
							parentHeight);
		}
	}

	/**
	 * Union of all child rects before they are shifted; only its size is read.
	 */
	Rect mBounds;

	/**
	 * Items other than the centre, in child order; null means onLayout must lay the children out
	 * again.
	 */
	ArrayList<View> mChildViews;

	double mAngleDelta;

	boolean mAnimate;

	double mArcLength =
			DEFAULT_ARC_LENGTH;

	/**
	 * Listeners in the order items were added through addView with a listener.
	 */
	List<OnClickListener> mListeners =
			new ArrayList<>();

	ImageView mMenuView;

	boolean mOpen =
			false;

	double mStartAngle =
			DEFAULT_START_ANGLE;

	/**
	 * One rect per child in child order, index 0 for the centre, in this view's coordinates.
	 */
	ArrayList<Rect> mViewRects;

	final static String kTag =
			"PathosMenu";

	/**
	 * Arc radius in pixels when the arcLength attribute is absent.
	 */
	final static int DEFAULT_ARC_LENGTH =
			50;

	final static double DEFAULT_START_ANGLE =
			0;
}
