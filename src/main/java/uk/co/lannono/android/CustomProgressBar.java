/*
 * A view that draws a background drawable across its full width, then a foreground drawable whose
 * width is proportional to currentValue/maxValue, then a centred label. redoSizes computes the
 * drawable bounds and the text position, and it runs on layout, on size change and on every
 * setProgress. The label shows customDisplayText when it is set and otherwise the rounded
 * percentage. The bar is tinted through GraphicsUtils' colour matrix.
 */
package uk.co.lannono.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

import uk.co.lannono.smartswitch.R;

public class CustomProgressBar extends View
{

	private double maxValue = 100d;
	/**
	 * Until setProgress is called, the bar shows 80 of 100, which is 80%.
	 */
	private double currentValue = 80d;
	private Drawable bgDrawable;
	private Drawable fgDrawable;
	private Paint titlePaint;
	private float textX = 0;
	private float textY = 0;
	private String defaultDisplayText = null;
	private String customDisplayText = null;
	private int barColour = 0xFFFFFFFF;
	private int textColour = 0xFF000000;

	public CustomProgressBar(Context context, AttributeSet attribs)
	{
		super(context, attribs);

		bgDrawable = getResources().getDrawable(R.drawable.progbar_bg);
		fgDrawable = getResources().getDrawable(R.drawable.progbar_bar);

		float density = this.getResources().getDisplayMetrics().density;

		titlePaint = new Paint();
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setColor(textColour);
		titlePaint.setAntiAlias(true);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		titlePaint.setTextAlign(Paint.Align.CENTER);

		titlePaint.setShadowLayer(2.0f, 2.0f, 2.0f, Color.GRAY);

		int defaultFont = this.getResources().getDimensionPixelSize(R.dimen.custom_progbar_font);
		titlePaint.setTextSize((int) (defaultFont * density));

		// Both calls must run before the first draw, so the tint and the initial "80%" label exist
		// from construction.
		doColorisation();

		updateDisplayText();
	}

	private void doColorisation()
	{
		// Pure white means no tint, so the foreground drawable keeps its own colours.
		if (barColour == 0xFFFFFFFF)
		{
			fgDrawable.setColorFilter(null);
		}
		else
		{
			// convert the progressColour to a filter
			final float saturation = 1;
			final float[] mat = GraphicsUtils.produceColorizationMatrix(this.barColour, saturation);
			final ColorMatrix cm = new ColorMatrix(mat);
			final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
			fgDrawable.setColorFilter(filter);
		}
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int defaultHeight = this.getResources().getDimensionPixelSize(R.dimen.custom_progbar_height);
        float density = getResources().getDisplayMetrics().density;
        
        int height = (int) (defaultHeight * density);
        // Width is kept from the standard measure pass, but height is always forced to the
        // dimension resource scaled by density.
        setMeasuredDimension(getMeasuredWidth(), height);
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		redoSizes();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		redoSizes();
	}

	private void redoSizes()
	{
		final int height = this.getMeasuredHeight();
		final int width = this.getMeasuredWidth();

		final double ratio = currentValue / maxValue;
		// For example, width 200 with 80 of 100 gives a ratio of 0.8 and a foreground width of
		// 160.
		final int fgWidth = (int) (width * ratio);
		bgDrawable.setBounds(new Rect(0, 0, width, height));
		fgDrawable.setBounds(new Rect(0, 0, fgWidth, height));

		textX = width / 2;
		final float textHeight = Math.abs(titlePaint.ascent() + titlePaint.descent());
		// Ascent is negative and descent positive, so their summed magnitude approximates the
		// glyph height. For example, ascent -20, descent 5 and height 40 place the baseline at 20
		// + 7.5 = 27.5.
		textY = height / 2 + textHeight / 2;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		this.bgDrawable.draw(canvas);
		this.fgDrawable.draw(canvas);

		// draw the label
		if (customDisplayText != null)
		{
			canvas.drawText(customDisplayText, textX, textY, titlePaint);
		}
		else if (defaultDisplayText != null)
		{
			canvas.drawText(defaultDisplayText, textX, textY, titlePaint);
		}
	}

	public void setProgress(double value)
	{
		double sanityValue = Math.min(value, maxValue);
		// Clamps to the range 0 to maxValue, so 120 becomes 100 and -5 becomes 0.
		sanityValue = Math.max(0, sanityValue);
		this.currentValue = sanityValue;

		// The bar's width follows the value, so it is resized here as well as on layout.
		redoSizes();
		updateDisplayText();

		invalidate();
	}

	private void updateDisplayText()
	{
		final DecimalFormat fmt = new DecimalFormat("0");

		// With a zero maximum no percentage is produced, and only custom text can appear.
		if (maxValue == 0)
			defaultDisplayText = null;
		else
		{
			final double ratio = currentValue / maxValue;
			final double percent = ratio * 100;
			// The "0" pattern rounds to a whole number, so 0.456 gives 45.6, which displays as
			// "46%".
			this.defaultDisplayText = fmt.format(percent) + "%";
		}
	}

	public void setCustomDisplayText(String text)
	{
		customDisplayText = text;
		invalidate();
	}

	public void setBarColour(int barColour)
	{
		this.barColour = barColour;
		doColorisation();

		invalidate();
	}

	public void setTextColour(int textColour)
	{
		this.textColour = textColour;
		titlePaint.setColor(this.textColour);

		invalidate();
	}
}
