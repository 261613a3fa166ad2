/*
 * Shows an image with a dark mask outside a movable crop box and reports that box in bitmap
 * pixels. onMeasure stores the view size, and each layout pass calls initWithSize, which finds the
 * on-screen image bounds (imageRect) from the image matrix and centres a square cropRect in them.
 * draw paints the mask and rebuilds four corner hit areas. onTouchEvent uses those areas on DOWN
 * to choose between resizing and moving, and MOVE events then change cropRect through
 * scaleCropRect or translateCropRect, which push it back inside imageRect. setRatio fixes the
 * box's width-to-height ratio, and getCropRectPx undoes the matrix to map the box to bitmap
 * pixels.
 */
package com.torsavel.alysjlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 带裁剪框的ImageView
 */
public class AlysjCropView extends AppCompatImageView {
	// 四条边的矩形
	private RectF maskTRect = new RectF();
	private RectF maskLRect = new RectF();
	private RectF maskRRect = new RectF();
	private RectF maskBRect = new RectF();

	// 四个角的屏幕响应区域
	private RectF ltTouchRect = new RectF();
	private RectF rtTouchRect = new RectF();
	private RectF lbTouchRect = new RectF();
	private RectF rbTouchRect = new RectF();

	// 裁剪框的矩形区域
	private RectF cropRect = new RectF();

	// 缩放图片的矩形区域
	private RectF imageRect = new RectF();

	/**
	 * Copy of cropRect taken at the start of each drag step; scaleCropRect restores edges from it
	 * when a step leaves the box too small or outside the image.
	 */
	private RectF tempCropRect = new RectF();

	// 掩模的颜色
	private Paint maskPaint;

	// 裁剪框宽高比，0 代表任意
	private float ratio;

	// 裁剪框四个角的触摸响应半径值
	private int touchRadius;

	// 裁剪框目前的状态
	private int status = STATUS_IDLE;
	private static final int STATUS_IDLE = 1;
	private static final int STATUS_MOVE = 2;
	private static final int STATUS_SCALE = 3;

	// 裁剪框目前被触摸的位置
	private int touchingControlType;
	/**
	 * The values start at 1, so isTouchingControlRect can return -1 for no corner and the caller
	 * tests for > 0.
	 */
	private static final int TOUCH_LT = 1;
	private static final int TOUCH_RT = 2;
	private static final int TOUCH_LB = 3;
	private static final int TOUCH_RB = 4;

	// 可视宽高
	private int width;
	private int height;

	/**
	 * Updated after every event, so a MOVE shifts the box by the distance since the previous
	 * event, not since DOWN.
	 */
	private float oldx;
	private float oldy;

	public AlysjCropView(Context context) {
		super(context);
		init();
	}

	public AlysjCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlysjCropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The spec sizes bound the mask and clip imageRect; draw does nothing while either is still 0.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 获取imageview可视大小
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

	}

	/**
	 * Runs on every layout pass, so each pass recentres the box and drops earlier drags; a stored
	 * ratio is kept but not reapplied.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		initWithSize();
	}

	/**
	 * Example: a 400x300 bitmap at scale 2 with translation (0,100) in an 800x800 view gives
	 * imageRect (0,100,800,700), cropLength 300 and cropRect (250,250,550,550).
	 */
	private void initWithSize() {
		// 获取图片显示范围
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			float[] values = new float[9];
			getImageMatrix().getValues(values);
			float widthScale = values[Matrix.MSCALE_X]; // 水平缩放比例
			float heightScale = values[Matrix.MSCALE_Y]; // 垂直缩放比例

			float translateX = values[Matrix.MTRANS_X]; // 水平平移距离
			float translateY = values[Matrix.MTRANS_Y]; // 垂直平移距离

			// 图片显示大小宽高比例不会变
			int drawableWidth = drawable.getIntrinsicWidth();
			int drawableHeight = drawable.getIntrinsicHeight();

			int realWidth = Math.round(drawableWidth * widthScale);
			int realHeight = Math.round(drawableHeight * heightScale);

			// A negative translation means the bitmap starts off screen, so the visible area is
			// clamped to the view on all four sides.
			float realLeft = Math.max(translateX, 0);
			float realTop = Math.max(translateY, 0);
			float right = Math.min(realLeft + realWidth, width);
			float bottom = Math.min(realTop + realHeight, height);
			// 存储可视图片的大小
			imageRect.set(realLeft, realTop, right, bottom);
		} else {
			imageRect.set(0, 0, width, height);
		}

		// 最小边的一半作为初始化的裁剪框大小
		float cropLength = Math.min(imageRect.width(), imageRect.height()) / 2;

		// 图片中心点
		float centerX = imageRect.left + imageRect.width() / 2;
		float centerY = imageRect.top + imageRect.height() / 2;

		// 初始化裁剪框，位于图片正中间
		float cropLeft = centerX - cropLength / 2;
		float cropTop = centerY - cropLength / 2;
		float cropRight = cropLeft + cropLength;
		float cropBottom = cropTop + cropLength;
		cropRect.set(cropLeft, cropTop, cropRight, cropBottom);
	}

	/**
	 * touchRadius is 10dp in pixels, for example 30 at density 3. It also sets the smallest
	 * allowed box side, 60 pixels in that case, in scaleCropRect.
	 */
	private void init() {
		// 裁剪框外的掩模颜色
		maskPaint = new Paint();
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setColor(Color.BLACK);
		maskPaint.setAlpha(200);

		// 设置响应半径，单位从dp转成px
		touchRadius = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources()
						.getDisplayMetrics());
	}

	/**
	 * Every change to cropRect calls invalidate, so the hit areas tested by onTouchEvent always
	 * match the last drawn frame.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (width <= 0 || height <= 0) {
			return;
		}

		// 由于四边都是在一维度重叠，所以不用设置线宽
		// 因此上l没有top，左r没有left,右r没有right，下b没有bottom
		maskTRect.set(0, 0, width, cropRect.top);
		maskLRect.set(0, cropRect.top, cropRect.left, cropRect.bottom);
		maskRRect.set(cropRect.right, cropRect.top, width, cropRect.bottom);
		maskBRect.set(0, cropRect.bottom, width, height);

		canvas.drawRect(maskTRect, maskPaint);
		canvas.drawRect(maskLRect, maskPaint);
		canvas.drawRect(maskRRect, maskPaint);
		canvas.drawRect(maskBRect, maskPaint);

		// 设置四个角的响应区域，暂时左上角
		ltTouchRect.set(cropRect.left - touchRadius, cropRect.top - touchRadius,
				cropRect.left + touchRadius, cropRect.top + touchRadius);

		// 设置四个角的响应区域，暂时右上角
		rtTouchRect.set(cropRect.right - touchRadius, cropRect.top
				- touchRadius, cropRect.right + touchRadius, cropRect.top
				+ touchRadius);

		// 设置四个角的响应区域，暂时左下角
		lbTouchRect.set(cropRect.left - touchRadius, cropRect.bottom
				- touchRadius, cropRect.left + touchRadius, cropRect.bottom
				+ touchRadius);

		// 设置四个角的响应区域，暂时右下角
		rbTouchRect.set(cropRect.right - touchRadius, cropRect.bottom
				- touchRadius, cropRect.right + touchRadius, cropRect.bottom
				+ touchRadius);

	}

	/**
	 * Returns true on DOWN only when the touch hits a corner area or the box, which keeps the rest
	 * of the gesture coming here. Corners are tested before the interior, so pressing near a
	 * corner inside the box resizes it instead of moving it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = super.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			int touchingControl = isTouchingControlRect(x, y);
			if (touchingControl > 0) {
				touchingControlType = touchingControl;
				status = STATUS_SCALE;
				result = true;
			} else if (cropRect.contains(x, y)) {
				status = STATUS_MOVE;
				result = true;
			}

			break;

		case MotionEvent.ACTION_MOVE:
			if (status == STATUS_SCALE) {
				scaleCropRect(x, y);
			} else if (status == STATUS_MOVE) {
				translateCropRect(x - oldx, y - oldy);
			}

			break;

		case MotionEvent.ACTION_UP:
			status = STATUS_IDLE;
			break;

		case MotionEvent.ACTION_CANCEL:
			status = STATUS_IDLE;
			break;
		}

		oldx = x;
		oldy = y;

		return result;
	}

	/**
	 * When areas overlap, the first match in the order LT, RT, LB, RB wins.
	 */
	private int isTouchingControlRect(float x, float y) {
		if (ltTouchRect.contains(x, y)) {
			return TOUCH_LT;
		} else if (rtTouchRect.contains(x, y)) {
			return TOUCH_RT;

		} else if (lbTouchRect.contains(x, y)) {
			return TOUCH_LB;

		} else if (rbTouchRect.contains(x, y)) {
			return TOUCH_RB;
		}

		return -1;
	}

	/**
	 * The box is moved first and then pushed back by each edge's overshoot. Example: with
	 * imageRect.left at 0, a box at left 10 moved by -30 lands at -20 and is shifted right by 20
	 * back to 0. The box size never changes here.
	 */
	private void translateCropRect(float x, float y) {
		// 平移步骤：
		// 预平移
		// 检查边界，越界则移回图片内
		tempCropRect.set(cropRect);

		cropRect.offset(x, y);

		// 调整裁剪框，使其不越出图片
		float offsetLeft = imageRect.left - cropRect.left;
		if (offsetLeft > 0) {
			cropRect.offset(offsetLeft, 0);
		}

		float offsetRight = imageRect.right - cropRect.right;
		if (offsetRight < 0) {
			cropRect.offset(offsetRight, 0);
		}

		float offsetTop = imageRect.top - cropRect.top;
		if (offsetTop > 0) {
			cropRect.offset(0, offsetTop);
		}

		float offsetBottom = imageRect.bottom - cropRect.bottom;
		if (offsetBottom < 0) {
			cropRect.offset(0, offsetBottom);
		}

		invalidate();
	}

	/**
	 * In free mode each axis is checked separately: a width or height below two touch radii
	 * restores that axis from tempCropRect, and edges past the image are clamped, which can shrink
	 * the box.
	 */
	private void scaleCropRect(float toX, float toY) {
		tempCropRect.set(cropRect);

		switch (touchingControlType) {
		case TOUCH_LT:
			cropRect.left = toX;
			cropRect.top = toY;
			break;

		case TOUCH_RT:
			cropRect.right = toX;
			cropRect.top = toY;
			break;

		case TOUCH_LB:
			cropRect.left = toX;
			cropRect.bottom = toY;
			break;

		case TOUCH_RB:
			cropRect.right = toX;
			cropRect.bottom = toY;
			break;
		}

		// 缩放完后检查宽高比、最小尺寸和边界，不满足时回退或修正
		if (ratio <= 0) {
			// 检查是否小于最小宽高
			if (cropRect.width() < touchRadius * 2) {
				cropRect.left = tempCropRect.left;
				cropRect.right = tempCropRect.right;
			}

			if (cropRect.height() < touchRadius * 2) {
				cropRect.top = tempCropRect.top;
				cropRect.bottom = tempCropRect.bottom;
			}

			// 检查是否越出边界
			if (cropRect.left < imageRect.left) {
				cropRect.left = imageRect.left;
			}

			if (cropRect.right > imageRect.right) {
				cropRect.right = imageRect.right;
			}

			if (cropRect.top < imageRect.top) {
				cropRect.top = imageRect.top;
			}

			if (cropRect.bottom > imageRect.bottom) {
				cropRect.bottom = imageRect.bottom;
			}

			invalidate();
		} else {
			// The finger sets the width and its own horizontal edge, and the opposite edge
			// follows. Example: with ratio 2, left 100 and right 300 give a height of 100, so a
			// top-corner drag puts bottom at top + 100.
			switch (touchingControlType) {
			case TOUCH_LT:
			case TOUCH_RT:
				cropRect.bottom = cropRect.top
						+ (cropRect.right - cropRect.left) / ratio;
				break;

			case TOUCH_LB:
			case TOUCH_RB:
				cropRect.top = cropRect.bottom
						- (cropRect.right - cropRect.left) / ratio;
				break;
			}
			//check the cropRect if Overflow the parent and mini
			if (cropRect.left < imageRect.left
					|| cropRect.right > imageRect.right
					|| cropRect.top < imageRect.top
					|| cropRect.bottom > imageRect.bottom
					|| cropRect.width() < touchRadius * 2
					|| cropRect.height() < touchRadius * 2) {
				// Unlike free mode, any overshoot or undersize restores the whole previous box, so
				// the step is ignored instead of clamped.
				cropRect.set(tempCropRect);
			}

			invalidate();
		}
	}

	/**
	 * 设置裁剪框宽高比例
	 * @param ratio 宽高比例
	 */
	public void setRatio(float ratio) {
		// The top-left corner stays fixed and one side is changed. Example: a 100x100 box with
		// ratio 2 gets a target height of 50, so width becomes 200 if that stays inside the image,
		// otherwise height becomes 50.
		this.ratio = ratio;

		// 0 代表任意比例，保持当前裁剪框
		if (ratio <= 0) {
			invalidate();
			return;
		}

		float cropLeft = cropRect.left;
		float cropTop = cropRect.top;
		float cropRight = cropRect.right;
		float cropBottom = cropRect.bottom;
		float cropWidth = cropRect.width();
		float cropHeight = cropRect.height();

		float destCropHeight = cropWidth / ratio;

		if (destCropHeight > cropHeight) {
			if (cropTop + destCropHeight > imageRect.bottom) {
				cropRight = cropLeft + cropHeight * ratio;
			} else {
				cropBottom = cropTop + destCropHeight;
			}
		} else {
			// In this branch the box is too tall for the ratio. Example: a 100x200 box with ratio
			// 1 becomes 200x200, or 100x100 when a width of 200 would pass imageRect.right.
			if (cropLeft + cropHeight * ratio > imageRect.right) {
				cropBottom = cropTop + destCropHeight;
			} else {
				cropRight = cropLeft + cropHeight * ratio;
			}
		}
		cropRect.set(cropLeft, cropTop, cropRight, cropBottom);

		invalidate();
	}

	/**
	 * 获取裁剪框的rect，因为是显示在imageview里面，所以可视大小会与图片实际大小有偏差
	 * @return rect with real size in pixel
	 */
	public RectF getCropRectPx() {
		// Only the matrix's scale and translation are inverted. With scale 2 and translation
		// (0,100), the box (250,250,550,550) maps to (125,75,275,225).
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			float[] values = new float[9];
			getImageMatrix().getValues(values);
			float widthScale = values[Matrix.MSCALE_X];
			float heightScale = values[Matrix.MSCALE_Y];

			float translateX = values[Matrix.MTRANS_X];
			float translateY = values[Matrix.MTRANS_Y];

			float left = (cropRect.left - translateX) / widthScale;
			float top = (cropRect.top - translateY) / heightScale;
			float width = cropRect.width() / widthScale;
			float height = cropRect.height() / heightScale;
			return new RectF(left, top, left + width, top + height);
		} else {
			return null;
		}
	}

	/**
	 * the rect of the image
	 */
	public RectF getImageRectPx() {
		// The visible area is scaled back and placed at the origin; an 800x600 area at scale 2
		// gives (0,0,400,300).
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			float[] values = new float[9];
			getImageMatrix().getValues(values);
			float widthScale = values[Matrix.MSCALE_X];
			float heightScale = values[Matrix.MSCALE_Y];

			float width = imageRect.width() / widthScale;
			float height = imageRect.height() / heightScale;
			return new RectF(0, 0, 0 + width, 0 + height);
		} else {
			return null;
		}
	}

}
