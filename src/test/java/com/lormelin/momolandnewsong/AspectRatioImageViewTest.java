/*
 * Checks how AspectRatioImageView sizes itself from its drawable's shape. viewWith builds the view
 * with a given match attribute and a drawable that reports 200 by 100, a 2:1 ratio, and each test
 * measures it under chosen specs and checks the size. Each expected size follows from that ratio.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private AspectRatioImageView viewWith(String match) {
		Application app = RuntimeEnvironment.getApplication();
		// The match value is given as text, as a layout would write it; "width|height" sets both
		// flags.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.match, match).build();
		AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		// ShapeDrawable reports the intrinsic size set on it, so the view sees a 2:1 shape without
		// loading an image.
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void matchWidthDerivesHeightFromTheDrawable() {
		AspectRatioImageView view = viewWith("width");
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		// The exact width of 300 is kept and the height follows the ratio: 300 / 2 = 150, well
		// under the 1000 allowed.
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void matchBothFitsTheDrawableInsideTheBox() {
		AspectRatioImageView view = viewWith("width|height");
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		// In a 300 by 300 box the width is the limit: 300 wide needs 150 high, which fits, while
		// 300 high would need 600 wide.
		assertEquals(150, view.getMeasuredHeight());
	}
}
