/*
 * Draws a horizontally scrollable chart of records, each a map whose "value" is plotted as a bar
 * or a round marker and whose "tag" is shown when that record is selected. Callers must give the y
 * range and tick count (setMaxY) and the tick labels (setTickString) before the first draw.
 * onSizeChanged builds the plot rectangle rectBG and an offscreen bitmap. Each onDraw paints the
 * grid and labels on the view, renders the records shifted by scrollingOffsetX into the bitmap,
 * copies the bitmap into the plot area, then draws the selected tag and posts its index to
 * mHandler. Touches select a record through computle, and drags change the scroll offset.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;

import com.fennolor.CMIHealth.R;
import com.fennolor.CMIHealth.WellCome;

import java.util.List;
import java.util.Map;

/**
 * 报表中用到横向滚动记录
 * 
 */
public class PlaybackDrawScatter extends BaseDraw {

	/**
	 * The message's arg1 carries the selected record's index.
	 */
	public static final int PLAYBACKDRAWSCATTER_DOWN = 2;// 点下某个树，通知外部

	private RectF rectBG;
	private float maxY = 0;
	private float minY = 0;
	private int cntY = 0;
	private GestureDetector myGestureDetector;
	private List<Map<String, Object>> srcData;
	private float itemRectW = 0;// 滚动的矩形块的宽度

	private Bitmap map;

	private String[] tickString;
	private int[] tickColor = null;

	/**
	 * When true, each record is a ring-and-dot marker instead of a bar, and the red selected
	 * highlight is not drawn.
	 */
	public boolean isDrawCircle = false;

	public String unitString = "";
	public boolean isShowUnit = true;
	// 选中的Child
	public int cKeyDonw = -1;


	public PlaybackDrawScatter(Context context) {
		super(context);
		init(context);
	}

	public PlaybackDrawScatter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlaybackDrawScatter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		myGestureDetector = new GestureDetector(context,
				new InnerGestureListener());
		itemRectW = dm.density * 10;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		myGestureDetector.setIsLongpressEnabled(true);
		// onDown returns true, so later events of the same gesture also reach the detector and
		// drive scrolling.
		return myGestureDetector.onTouchEvent(event);
	}

	/**
	 * Horizontal shift in pixels of the data drawing, kept by drawData between -(record count ×
	 * stepx) and 60.
	 */
	private int scrollingOffsetX;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		stepx = dm.density * 40;
		height = h;
		width = w;
		// The plot area is inset 40 density units left, right and bottom and 20 at the top; at
		// density 2 a 400x300 view gives (80,40,320,220).
		rectBG = new RectF(40 * dm.density, 20 * dm.density, w - 40 * dm.density, h - 40
				* dm.density);

		// The bitmap is plot-wide but full view height, and it is drawn from rectBG.top, so it
		// reaches below the plot and leaves room for the index labels under the bars.
		map = Bitmap.createBitmap((int) (rectBG.width()), h,
				Config.ARGB_8888);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Layering order matters: background first, then the data bitmap over it, then the
		// selected tag on top.
		drawBackGroud(canvas);
		drawData();
		canvas.drawBitmap(map, rectBG.left, rectBG.top, paint);
		drawRectInfo(canvas);
	}

	public void setTickColor(int[] tickColor) {
		this.tickColor = tickColor;
	}

	private void drawBackGroud(Canvas canvas) {// 画背景
		canvas.drawColor(getResources().getColor(R.color.playback_rect_bg));
		paint.setStrokeWidth(3 * dm.density);
		paint.setColor(getResources().getColor(R.color.color_main_white));
		paint.setTextSize(16 * dm.density);
		paint.setTextAlign(Align.LEFT);
		canvas.drawLine(0, rectBG.bottom, width, rectBG.bottom, paint);
		// cntY must be above 0, and tickString (and tickColor if set) must hold cntY + 1 entries;
		// for example, a 180-pixel plot with cntY 4 gives grid lines every 45 pixels.
		final float step = rectBG.height() / cntY;

		paint.setStrokeWidth(1 * dm.density);
		// Tick labels use a copy so that their colours do not change the paint used for the grid
		// lines.
		Paint tempPaint = new Paint(paint);
		for (int i = 0; i < cntY + 1; i++) {
			canvas.drawLine(0, rectBG.bottom - i * step, width, rectBG.bottom
					- i * step, paint);

			if (tickColor != null) {
				tempPaint.setColor(tickColor[i]);
			}

			canvas.drawText(tickString[i], 5, rectBG.bottom - i * step - 2,
					tempPaint);
		}
		tempPaint.setColor(getResources().getColor(R.color.color_main_white));
		String string = WellCome.isCNSystemLanguage() ? "次/月" : "times/Mon";
		if (isShowUnit) {
			string += " "
					+ getResources().getString(R.string.const_draw_unit) + ":"
					+ unitString;
		}

		canvas.drawText(string,
				rectBG.right - paint.measureText(string), rectBG.top + 10,
				paint);
	}

	public void setTickString(String[] tickString) {
		this.tickString = tickString;
	}

	private void drawData() {// 画记录数据
		if (srcData == null || srcData.isEmpty() || rectBG == null) {
			return;
		}
		// For example, with 10 records and stepx 80 the offset stays within [-800, 60].
		if (scrollingOffsetX > 60) {// 控制滚动范围
			scrollingOffsetX = 60;
		}
		if (Math.abs(scrollingOffsetX) > srcData.size() * stepx) {
			scrollingOffsetX = -(int) (srcData.size() * stepx);
		}

		// A fresh canvas wraps the bitmap each frame, and CLEAR erases it to transparent (the
		// colour is ignored) so the previous frame does not remain.
		Canvas mCanvas = new Canvas(map);
		mCanvas.translate(scrollingOffsetX, 0);
		mCanvas.drawColor(getResources().getColor(R.color.playback_rect_bg),
				PorterDuff.Mode.CLEAR);
		for (int i = 0; i < srcData.size(); i++) {
			float dataX = i * stepx;
			// Records sit stepx apart, starting 20 density units in from the bitmap's left edge.
			// "value" is parsed from its string form, so non-numeric text throws
			// NumberFormatException.
			drawPoint(mCanvas, dataX + 20 * dm.density,
					getY(Float.valueOf("" + srcData.get(i).get("value"))), paint,i);
		}
	}

	private void drawPoint(Canvas canvas, float pointX, float pointY,
			Paint paint,int key) {
		paint.setColor(getResources().getColor(R.color.color_main_white));
		if (isDrawCircle) {
			paint.setColor(getResources().getColor(
					R.color.background_white_a));
			canvas.drawCircle(pointX, pointY, 8 * dm.density, paint);
			paint.setColor(getResources().getColor(R.color.color_main_white));
			canvas.drawCircle(pointX, pointY, 4 * dm.density, paint);
			paint.setStrokeWidth(1 * dm.density);
		} else {
			if(cKeyDonw == key){
				paint.setColor(getResources().getColor(R.color.color_main_red));
			}
			paint.setStrokeWidth(itemRectW);
			// Each bar runs from the value's height down to the plot bottom in bitmap coordinates.
			canvas.drawLine(pointX, pointY, pointX, rectBG.height(), paint);
		}

		paint.setTextSize(16 * dm.density);
		paint.setTextAlign(Align.RIGHT);
		// Labels count down: with 5 records, the first shows 5 and the last shows 1.
		String string = srcData.size()-key+ "";
		Paint.FontMetricsInt fontMetrics =  paint.getFontMetricsInt();
		// The text is right-aligned at pointX plus half its width, which centres it on pointX. The
		// baseline sits one line height below the plot bottom.
		canvas.drawText(string, (pointX + paint.measureText(string) / 2), rectBG.height() + (fontMetrics.bottom - fontMetrics.top), paint);
	}

	private void drawRectInfo(Canvas canvas) {
		if (srcData == null || cKeyDonw <= -1 || cKeyDonw >= srcData.size()) {
			return;
		}
		TextPaint paint = new TextPaint();
		paint.setColor(getResources().getColor(R.color.color_main_blue));// 设置颜色
		paint.setTextSize(16 * dm.density);// 设置字体大小
		paint.setAntiAlias(true);
		String tag = srcData.get(cKeyDonw).get("tag") + "";

		canvas.drawText(tag,
				(width - paint.measureText(tag)) / 2, rectBG.height() / 2,
				paint);

		// The message is posted on every redraw while a record is selected, not only on the touch.
		mHandler.obtainMessage(PLAYBACKDRAWSCATTER_DOWN, cKeyDonw, 0)
				.sendToTarget();
	}

	/**
	 * 根据数据转换成屏幕中的位置
	 * 
	 * @param count
	 *            当前的值
	 * @return
	 */
	private float getY(float count) {
		// Maps maxY to 0 and minY to the plot height, after clamping the value into range; with
		// min 0, max 100 and height 200, a value of 25 gives 200 - 2×25 = 150. maxY must differ
		// from minY.
		float tem = rectBG.height() / (maxY - minY) * maxY;
		float kp = rectBG.height() / (maxY - minY);
		if (count <= minY) {
			count = minY;
		}
		if (count >= maxY) {
			count = maxY;
		}
		return tem - kp * count;
	}

	/**
	 * 手势监听类
	 * 
	 * 
	 */
	class InnerGestureListener extends SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {// 响应点击事件
			cKeyDonw = computle(e.getX());
			if (cKeyDonw >= 0) {
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {// 滚动动画
			// distanceX is the previous x minus the current x, so negating it moves the content
			// with the finger; drawData clamps the result.
			scrollingOffsetX += -distanceX;
			invalidate();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			return super.onFling(e1, e2, velocityX,
					velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}
	}

	/**
	 * 设定纵坐标
	 * 
	 * @param max
	 *            最大值
	 * @param miny
	 *            最小值
	 * @param step
	 *            刻度数
	 */
	public void setMaxY(float max, float miny, int step) {
		this.maxY = max;
		this.minY = miny;
		this.cntY = step;
	}

	/**
	 * 设置数据
	 * 
	 * @param srcData
	 */
	public void setSrcData(List<Map<String, Object>> srcData) {
		this.srcData = srcData;
		// New data scrolls back to the start, but the selected index is kept.
		scrollingOffsetX = 0;
		invalidate();
	}

	/**
	 * Example: left 80, offset -100, stepx 80, touch at 300 gives (300 - 80 + 100) / 80 = 4.
	 * Touches outside the plot horizontally select record 0. An index past the data is ignored by
	 * drawRectInfo.
	 */
	private int computle(float eventX) {
		if (eventX < rectBG.left || eventX > rectBG.right) {
			return 0;
		}
		// A touch selects the record whose slot (one step wide, bar in its middle) holds the touch
		// point, after the plot inset and scroll are taken away.
		return (int) ((eventX - rectBG.left - scrollingOffsetX) / stepx);
	}

	public void setSelectChild(int childPosition) {
		cKeyDonw = childPosition;
		// Solving the bar position gives screen x = stepx + 60 + 20 density units for any index,
		// so the chosen record always lands at the same spot. This needs rectBG, so it must follow
		// the first size change.
		scrollingOffsetX = -(int) (rectBG.left + (cKeyDonw - 1) * stepx) + 60;
		postInvalidate();
	}
}
