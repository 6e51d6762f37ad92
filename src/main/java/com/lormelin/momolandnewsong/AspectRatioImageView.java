package com.lormelin.momolandnewsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView which maintains it proportions of width and height.
 */
public class AspectRatioImageView extends ImageView {

	// Flags
	private final boolean matchWidth;
	private final boolean matchHeight;

	// Stuff for limiting the maximum size of image to that of an onscreen
	// ViewGroup
	private final int parentId; // Maximum size of image to be limited to using
								// sizes of this parent
	private final double widthRatio; // ratio of width of image compared to the
										// parent
	private final double heightRatio; // ratio of height of image compared to
										// the parent

	/**
	 * Initialize this instance with the default style.
	 */
	public AspectRatioImageView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);

		// Read the XML's attribute values

		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);

		// The match attribute is a bit mask: 0x1 keeps the width and derives the height, 0x2 does
		// the reverse, 0x3 fits both, and 0 leaves measuring to ImageView.
		int match = a.getInt(R.styleable.AspectRatioImageView_match, 0x0);
		matchWidth = (match & 0x1) == 0x1;
		matchHeight = (match & 0x2) == 0x2;

		// -1 means no parent id was given, so the parent-size limit below is skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// Must come after the last read; the TypedArray cannot be used once recycled.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		// Assign ideal starting size, reduce spaces required for padding
		double width = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Check parent's size, only if width ratio or height ratio is not 1
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = null;
			// Walks up the ancestors, skipping any that are not Views, and stops at the first with
			// the matching id. If none matches, no limit applies.
			for (ViewParent curParent = getParent(); curParent != null; curParent = curParent.getParent()) {
				if (!(curParent instanceof View))
					continue;
				if (((View) curParent).getId() == parentId) {
					parent = (View) curParent;
					break;
				}
			}
			if (parent != null) {
				// Prefer LayoutParams values over actual measured sizes
				ViewGroup.LayoutParams params = parent.getLayoutParams();
				if (params != null) {
					// A positive LayoutParams size is a fixed pixel size; MATCH_PARENT and
					// WRAP_CONTENT are negative and fall back to the measured size. Example:
					// parent width 400, ratio 0.5, padding 20 gives a limit of 180.
					double parentWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio
							- hPadding;
					double parentHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight())
							* heightRatio - vPadding;
					// The limit only shrinks the size. A limit of zero or less is ignored.
					if (parentWidth > 0 && width > parentWidth) {
						width = parentWidth;
					}
					if (parentHeight > 0 && height > parentHeight) {
						height = parentHeight;
					}
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (matchWidth && matchHeight) {
				double dWidth = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so measuring falls back to
				// ImageView.
				if (dWidth > 0 && dHeight > 0) {
					// The smaller scale fits the drawable inside the box. Example: a 300x300 box
					// and a 200x100 drawable give scale 1.5, so 300x150.
					double scale = Math.min(Math.abs(width / dWidth), Math.abs(height / dHeight));
					width = (int) ((dWidth * scale) + 0.5);
					height = (int) ((dHeight * scale) + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) height + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double dWidth = drawable.getIntrinsicWidth();
				if (dWidth > 0) {
					// Example: width 300 and a 200x100 drawable give height 150. Adding 0.5 rounds
					// to the nearest pixel.
					height = (int) ((width * drawable.getIntrinsicHeight()) / dWidth + 0.5);
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) height + vPadding,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double dHeight = drawable.getIntrinsicHeight();
				if (dHeight > 0) {
					width = (int) (height * drawable.getIntrinsicWidth() / dHeight + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) width + hPadding,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
