/*
 * Draws the image as a disc on each onDraw: the drawable is turned into a bitmap, a shader matrix
 * scales and centres that bitmap on the content area, a circle inset by the border width is filled
 * through the shader, and then the ring is stroked over the remaining edge. The border width and
 * colour are read once, from the layout attributes in the constructor.
 */
package com.garneno.buzzpop.customize;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garneno.buzzpop.R;

/**
 * ImageView that draws its image centre-cropped into the largest circle that fits the content
 * area, with an optional ring of border_width in border_color around it.
 */
public class CircleImageView extends ImageView
{
	private final Paint m_paintImage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint m_paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix m_matrix = new Matrix();
	/**
	 * Border width in pixels; it is also the stroke width of the ring, and the image circle
	 * shrinks by it.
	 */
	private int m_nBorderWidth;

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without the attributes the width is 0, so no ring is drawn, and the colour is black.
		TypedArray w_array = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		m_nBorderWidth = w_array.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		m_paintBorder.setColor(w_array.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		w_array.recycle();
		m_paintBorder.setStyle(Paint.Style.STROKE);
		m_paintBorder.setStrokeWidth(m_nBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable w_drawable = getDrawable();
		int w_nWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int w_nHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w_drawable == null || w_nWidth <= 0 || w_nHeight <= 0)
			return;

		Bitmap w_bitmap = toBitmap(w_drawable, w_nWidth, w_nHeight);
		float w_fRadius = Math.min(w_nWidth, w_nHeight) / 2f;
		float w_fCx = getPaddingLeft() + w_nWidth / 2f;
		float w_fCy = getPaddingTop() + w_nHeight / 2f;

		// Centre-crop: the shorter bitmap side is scaled to the circle's diameter.
		float w_fScale = 2 * w_fRadius / Math.min(w_bitmap.getWidth(), w_bitmap.getHeight());
		m_matrix.setScale(w_fScale, w_fScale);
		// Example: a 100x100 content area with no padding and a 400x200 bitmap gives scale 100/200
		// = 0.5, a 200x100 image, and a shift of (50-100, 50-50) = (-50, 0), so 50 px are cut from
		// each side.
		m_matrix.postTranslate(w_fCx - w_bitmap.getWidth() * w_fScale / 2, w_fCy - w_bitmap.getHeight() * w_fScale / 2);
		BitmapShader w_shader = new BitmapShader(w_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		w_shader.setLocalMatrix(m_matrix);
		m_paintImage.setShader(w_shader);

		canvas.drawCircle(w_fCx, w_fCy, w_fRadius - m_nBorderWidth, m_paintImage);
		if (m_nBorderWidth > 0)
			canvas.drawCircle(w_fCx, w_fCy, w_fRadius - m_nBorderWidth / 2f, m_paintBorder);
	}

	// Drawables other than bitmaps (e.g. a fade-in transition) are rendered at their intrinsic
	// size, or at the view size when they have none.
	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		int w_nWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int w_nHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		// For these drawables a new bitmap is made on every draw.
		Bitmap w_bitmap = Bitmap.createBitmap(w_nWidth, w_nHeight, Bitmap.Config.ARGB_8888);
		Canvas w_canvas = new Canvas(w_bitmap);
		drawable.setBounds(0, 0, w_nWidth, w_nHeight);
		drawable.draw(w_canvas);
		return w_bitmap;
	}
}
