package com.brimevan.android.libraries;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.brimevan.android.R;

import java.util.ArrayList;

/**
 * Calculates the appropriate text size to make the current text fit within
 * the view.
 */
public class AutofitHelper
{
	/** The maximum text size, in pixels, that can be used. */
	private float maxTextSize;

	/** The minimum text size, in pixels, that can be used. */
	private float minTextSize;

	/** The precision for searching for a text size that fits the view. */
	private float precision;

	private TextPaint textPaint;
	private TextView textView;

	/** If {@code true}, autofitting is enabled. */
	private boolean enabled;

	/** The amount of lines used when measuring the text. */
	private int maxLines;

	/** The original text size when this view was created. */
	private float originalTextSize;

	/**
	 * Refits on every edit, because a longer text may need a smaller size.
	 */
	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
		{
			refitText();
		}

		@Override
		public void afterTextChanged(Editable editable)
		{
		}
	};

	/**
	 * Refits on bounds changes, because the usable width comes from the view's current width.
	 */
	private View.OnLayoutChangeListener layoutChangeWatcher = new View.OnLayoutChangeListener()
	{
		@Override
		public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			refitText();
		}
	};

	/** When this is true, the text size is being computed. */
	private boolean isUpdating;

	private ArrayList<OnTextSizeChangeListener> sizeChangeListeners;

	/** Default AutofitTextView maxLines value. */
	private static int defaultMaxLines = 2;

	/**
	 * Creates a new AutofitHelper instance to add autofitting capabilities
	 * to your TextViews. Make sure that you call
	 * {@link #setMaxLines(int)}, and {@link #setEnabled(boolean)} if
	 * necessary.
	 *
	 * @param view
	 *     The TextView that needs autofitting.
	 */
	private AutofitHelper(TextView view)
	{
		DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();

		textView = view;
		textPaint = new TextPaint();
    	setOriginalTextSize(view.getTextSize());
    	maxLines = readMaxLines(view);
    	// The floor is 8 scaled pixels. With a scaledDensity of 2.0 that is 16 px.
    	minTextSize = 8 * dm.scaledDensity;
    	// The ceiling starts at the view's own size, so autofitting only ever shrinks text below
    	// it.
    	maxTextSize = originalTextSize;
    	precision = 0.5f;
	}

	/**
	 * Bisects sizes between low and high, in pixels, until the range is narrower than precision.
	 * When maxLines is 1, no layout is built and only the single-line width is compared.
	 */
	private static float findMaxTextSize(CharSequence text, TextPaint paint,
	                                     float targetWidth, int maxLines, float low, float high,
	                                     float precision, DisplayMetrics metrics)
	{
		float mid = (low + high) / 2.0f;
		int lineCount = 1;
		StaticLayout layout = null;

		// COMPLEX_UNIT_PX leaves the value unchanged, so mid is applied as a pixel size.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, metrics));

		if (maxLines != 1)
		{
			layout = new StaticLayout(text, paint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			lineCount = layout.getLineCount();
		}

		if (lineCount > maxLines)
		{
			// Too big
			// textSize too big
			return high - low < precision ? low : findMaxTextSize(text, paint, targetWidth, maxLines, low, mid, precision, metrics);
		}
		else if (lineCount < maxLines)
		{
			// Too small
			return findMaxTextSize(text, paint, targetWidth, maxLines, mid, high, precision, metrics);
		}
		else
		{
			// Just right
			float maxLineWidth = 0;
			
			if (maxLines == 1)
			{
				maxLineWidth = paint.measureText(text,0,text.length());
			}
			else 
			{
				for(int i = 0; i < lineCount; i++)
				{
					if(layout.getLineWidth(i) > maxLineWidth)
					{
						maxLineWidth = layout.getLineWidth(i);
					}
				}
			}

			// The precision check comes after the widths are measured, so the last narrow range
			// still returns low, the size known not to overflow.
			if (high - low < precision) return low;

			if (maxLineWidth > targetWidth)
				return findMaxTextSize(text, paint, targetWidth, maxLines, low, mid, precision, metrics);
			else if (maxLineWidth < targetWidth)
				return findMaxTextSize(text, paint, targetWidth, maxLines, mid, high, precision, metrics);
			else
				return mid;
		}

	}

	/**
	 * A single-line transformation forces 1 line. Before Jelly Bean getMaxLines() is unavailable,
	 * so the shared default is kept.
	 */
	private static int readMaxLines(TextView checkMaxView)
	{
		int result = defaultMaxLines;
		TransformationMethod tm = checkMaxView.getTransformationMethod();
		if (tm != null && tm instanceof SingleLineTransformationMethod)
			result = 1;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			result = checkMaxView.getMaxLines();
		// This writes a static field, so helpers created later inherit this view's result as their
		// default.
		defaultMaxLines = result;
		return result;
	}

	/**
	 * This changes the paint's text size as a side effect, so later measurements use that size.
	 */
	private static int getLineCount2(CharSequence text, TextPaint paint,
	                                 float size, float width, DisplayMetrics metrics)
	{
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size, metrics));
		StaticLayout layout = new StaticLayout(text, paint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
		return layout.getLineCount();
	}

	/**
	 * Styleable attributes are read by index: 0 min size, 1 precision, 2 sizeToFit, 3 maxLines.
	 */
	public static AutofitHelper create(TextView view, AttributeSet attrs, int defStyle)
	{
		AutofitHelper helper = new AutofitHelper(view);
	   
		boolean sizeToFit = true;
        int maxLines = 0;
		if (attrs != null)
		{
			Context context = view.getContext();
			int minTextSize = (int) helper.getMinTextSize();
			float precision = helper.getPrecision();
			TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.AutofitTextView,defStyle, 0);
			sizeToFit = ta.getBoolean(2, true);
            maxLines = ta.getInt(3, 0);
			minTextSize = ta.getDimensionPixelSize(0, minTextSize);
			precision = ta.getFloat(1, precision);
			ta.recycle();
			// setTextSize sets the minimum autofit size, not the view's displayed size.
			helper.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize).setPrecision(precision);
		}
		helper.setEnabled(sizeToFit);
        // This changes only the static default. This helper's maxLines was already read in the
        // constructor.
        if (maxLines > 0) defaultMaxLines = maxLines;
		return helper;
	}

	private void notifySizeChanged(float newSize, float oldSize)
	{
		if (sizeChangeListeners != null)
		{
			for (OnTextSizeChangeListener listener : sizeChangeListeners)
				listener.onTextSizeChanged(newSize, oldSize);
		}
	}

	private static void autofit(TextView textView, TextPaint paint,
	                            float minTextSize, float maxTextSize, int maxLines, float precision)
	{
		// Here 0 or Integer.MAX_VALUE lines means unbounded.
		if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) return; // Don't auto-size since there's no limit on lines.

		int targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

		// The width is 0 before the first layout. The layout listener refits again once bounds
		// exist.
		if (targetWidth <= 0) return;

		CharSequence text = textView.getText();
		TransformationMethod method = textView.getTransformationMethod();
		// Measures the text as displayed, after its transformation.
		if (method != null) text = method.getTransformation(text, textView);

		Context context = textView.getContext();
		Resources r = Resources.getSystem();
		if (context != null) r = context.getResources();
		DisplayMetrics disp = r.getDisplayMetrics();

		// Copies the view's paint into the private paint so that measuring never alters the view's
		// own paint.
		paint.set(textView.getPaint());
		paint.setTextSize(maxTextSize);
		
		float newTextSize = maxTextSize;
		// The search runs only if the text overflows at maxTextSize. The range runs from 0 up to
		// maxTextSize.
		if ((maxLines == 1 && paint.measureText(text, 0, text.length()) > targetWidth)
			|| getLineCount2(text, paint, maxTextSize, targetWidth, disp) > maxLines)
			newTextSize = findMaxTextSize(text, paint, targetWidth, maxLines, 0, maxTextSize, precision, disp);

		// Avoid getting too small.
		if (newTextSize < minTextSize) newTextSize = minTextSize;

		// The floor wins over fitting, so text can still overflow at minTextSize.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
	}

	private void setMinTextSizeInternal(float minTextSize)
	{
		if (minTextSize != this.minTextSize)
		{
			this.minTextSize = minTextSize;
			refitText();
		}
	}

	private void setMaxTextSizeInternal(float maxTextSize)
	{
		if (maxTextSize != this.maxTextSize)
		{
			this.maxTextSize = maxTextSize;
			refitText();
		}
	}

	/**
	 * This updates only the size restored when autofitting is disabled. It neither refits nor
	 * moves maxTextSize.
	 */
	private void setOriginalTextSize(float size)
	{
		if (originalTextSize != size)
		{
			originalTextSize = size;
		}
	}

	/**
	 * Setters call this whether or not autofitting is enabled. Listeners hear only of real size
	 * changes.
	 */
	private void refitText()
	{
		float oldSize = textView.getTextSize();
		// While set, setRawTextSize ignores sizes so that sizes applied during a refit are not
		// recorded as the original.
		isUpdating = true;
		autofit(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
		isUpdating = false;
		float newSize = textView.getTextSize();
		if (newSize != oldSize) notifySizeChanged(newSize, oldSize);
	}

	/**
	 * @return The current precision for autofitting.
	 */
	public float getPrecision()
	{
		return precision;
	}

	/**
	 * Sets the amount of precision used to calculate the correct text size
	 * to fit within its bounds. Lower precision is more precise and takes
	 * more time.
	 *
	 * @param precision
	 *     The amount to increment by to find the correct text size.
	 */
	public AutofitHelper setPrecision(float precision)
	{
		if (this.precision != precision)
		{
			this.precision = precision;
			refitText();
		}
		return this;
	}

	/**
	 * Sets the maximum lines to use when calculating the text size.
	 */
	public AutofitHelper setMaxLines(int max_lines)
	{
		if (maxLines != max_lines)
		{
			maxLines = max_lines;
			refitText();
		}
		return this;
	}

	/**
	 * Sets the minimum text size that can be used when autofitting, in the
	 * given unit.
	 */
	public AutofitHelper setTextSize(int unit, float size)
	{
		Context c = textView.getContext();
		Resources r = Resources.getSystem();

		if (c != null) r = c.getResources();

		setMinTextSizeInternal(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
		return this;
	}

	/**
	 * Adds a listener that will get called any time the {@link TextView}s
	 * text size gets changed.
	 *
	 * @param listener
	 *     The listener that will be called when the text size changes.
	 */
	public AutofitHelper addOnTextSizeChangeListener(OnTextSizeChangeListener listener)
	{
		// The list is created on first use. A listener added twice is called twice.
		if (sizeChangeListeners == null) sizeChangeListeners = new ArrayList<>();
		sizeChangeListeners.add(listener);
		return this;
	}

	/**
	 * Enables or disables autofitting for the attached TextView.
	 */
	public AutofitHelper setEnabled(boolean enabled)
	{
		// Skips same-state calls so the watchers are never registered twice.
		if (this.enabled != enabled)
		{
			this.enabled = enabled;
			if (enabled)
			{
				textView.addTextChangedListener(textWatcher);
				textView.addOnLayoutChangeListener(layoutChangeWatcher);
				refitText();
			}
			else
			{
				textView.removeTextChangedListener(textWatcher);
				textView.removeOnLayoutChangeListener(layoutChangeWatcher);
				// Disabling restores the size recorded as original.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
			}
		}
		return this;
	}

	/**
	 * Returns the minimum text size that can be used when autofitting the
	 * text.
	 */
	public float getMinTextSize()
	{
		return minTextSize;
	}

	/**
	 * Sets the minimum text size in <em>scaled pixels</em>.
	 *
	 * @param size
	 *     The size in SP.
	 */
	public AutofitHelper setMinTextSize(float size)
	{
		return setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	/**
	 * Set the maximum text size that can be set when autofitting.
	 *
	 * @param unit
	 *     The unit for the given size. See
	 *     {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}
	 * @param size
	 *     The maximum text size specified in the given unit.
	 */
	public AutofitHelper setMaxTextSize(int unit, float size)
	{
		Context c = textView.getContext();
		Resources r = Resources.getSystem();

		if (c != null) r = c.getResources();

		setMaxTextSizeInternal(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
		return this;
	}

	/**
	 * @return The maximum text size that can be used when autofitting.
	 *
	 * @see #setMaxTextSize(int, float)
	 */
	public float getMaxTextSize()
	{
		return maxTextSize;
	}

	/**
	 * Sets the original text size of this view, unless the text size is
	 * currently being computed.
	 *
	 * @param unit
	 *     The unit for the given size. See
	 *     {@link TypedValue#applyDimension(int, float, android.util.DisplayMetrics)}
	 * @param size
	 *     The new text size, specified in the given unit.
	 */
	public void setRawTextSize(int unit, float size)
	{
		if (isUpdating == false)
		{
			Context c = textView.getContext();
			Resources r = Resources.getSystem();

			if (c != null) r = c.getResources();

			setOriginalTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
		}
	}

	public interface OnTextSizeChangeListener
	{
		/**
		 * Called when the TextView's text size changes.
		 *
		 * @param newSize
		 *     The new size that was set, in pixels.
		 * @param oldSize
		 *     The previous size, in pixels.
		 */
		void onTextSizeChanged(float newSize, float oldSize);
	}
}
