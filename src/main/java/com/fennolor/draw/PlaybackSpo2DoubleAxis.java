/*
 * Plots the "spo" and "PR" values from a list of sample maps as two lines on one shared Y scale,
 * with time labels from a parallel string array. The user pans by dragging, zooms by pinching and
 * picks a sample by touching. Callers set the axis range with setMaxY and the data with
 * setSrcData, then call drawData; onSizeChanged must also have run so the cache bitmap exists.
 * Each data change goes through initData, which sizes the visible window in computeStep, redraws
 * the lines into the offscreen bitmap in drawBitmap and invalidates; onDraw then paints the grid
 * and blits that bitmap over it.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.fennolor.CMIHealth.R;

import java.util.HashMap;
import java.util.List;

public class PlaybackSpo2DoubleAxis extends BaseDraw {
    /** 坐标最大值、最小值 */
    private float maxY = 0, minY = 0;
    /** 纵坐标个数 */
    private int cntY = 0;

    /** 数据 */
    private List<HashMap<String, Integer>> srcData;
    /** X坐标字符串数组 */
    private String[] xString;
    /**
     * Rounds the joins of both line paths with a 10px corner radius; init gives it to prPaint and
     * spoPaint.
     */
    private CornerPathEffect cornerPathEffect = new CornerPathEffect(10);

    public boolean isDrawCircle = true;
    public String unitString = "";
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Current gesture: DRAG after one finger goes down, ZOOM after a second finger, NONE after a
     * finger lifts.
     */
    private int mode = NONE;
    /**
     * X where the last pan step was taken; the next pan step needs more than 10px of movement from
     * here.
     */
    private float startx = 0;
    /**
     * Finger spacing at the last successful zoom step; another step needs the spacing to change by
     * more than 30px from it.
     */
    private float oldDist = 0;
    /**
     * Latest finger spacing; half of it, counted in plotted columns, is how far blowUp and shrink
     * pan after zooming.
     */
    private float perDist = 0;
    private PointF mid = new PointF();
    private Paint prPaint;
    private Paint spoPaint;
    private Matrix matrix = new Matrix();
    private Matrix bMatrix = new Matrix();
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private RectF rectBG;
    /**
     * Left inset in pixels inside the bitmap where the first plotted point sits.
     */
    private int xOffset = 50;
    /**
     * Sample index under the last touch, or -1 when the touch was outside the plot.
     */
    public int cKeyDonw = -1;
    /**
     * Zoom level as the window width in units of 60 samples; modeIndexCNT is its largest value,
     * covering the whole list.
     */
    private int modeIndex = 60;
    private int modeIndexCNT = 0;
    /**
     * The visible sample window is drawStartIndex up to, but not including, drawEndIndex.
     */
    private int drawStartIndex = 0;
    private int drawEndIndex = 0;
    /**
     * showDataCnt is how many samples the window spans, drawDataCnt how many columns are plotted
     * across the width, and extractPoint the stride between plotted samples.
     */
    private int showDataCnt = 0;
    private int drawDataCnt = 120;
    private int extractPoint = 0;

    public PlaybackSpo2DoubleAxis(Context context) {
        super(context);
        init(context);
    }

    public PlaybackSpo2DoubleAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlaybackSpo2DoubleAxis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // init pr
        prPaint = new Paint();
        prPaint.setAntiAlias(true);
        prPaint.setColor(getResources().getColor(R.color.data_pr));
        prPaint.setStrokeWidth(2 * dm.density);
        // init spo
        spoPaint = new Paint(prPaint);
        spoPaint.setColor(getResources().getColor(R.color.data_spo2));

        spoPaint.setPathEffect(cornerPathEffect);
        prPaint.setPathEffect(cornerPathEffect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                // A touch in the plot redraws the bitmap to erase the previous marker, draws a red
                // line at the touch x shifted into bitmap coordinates, and sends the index to
                // mHandler as message 4. The invalidate issued by initData schedules a frame that
                // already shows the line.
                cKeyDonw = computle(event.getX());
                if (cKeyDonw >= 0) {
                    initData();
                    drawLine(mCanvas, event.getX() - rectBG.left, paint);
                    mHandler.obtainMessage(4, cKeyDonw, 0).sendToTarget();
                }
                startx = event.getX();
                break;
            // Lifting a second finger ends the zoom and then continues into the ACTION_UP case.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                invalidate();
                bMatrix.set(matrix);
            case MotionEvent.ACTION_UP:
                mode = NONE;
                bMatrix.set(matrix);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                oldDist = spacing(event);
                perDist = spacing(event);
                if (oldDist > 50f) {
                    midPoint(mid, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // Dragging right shows earlier samples and dragging left shows later ones;
                    // startx moves only when a step happened, so at either end of the data the
                    // finger must keep travelling.
                    if (event.getX() - startx > 10) {
                        if (goRight()) {
                            initData();
                            startx = event.getX();
                        }
                    } else if (event.getX() - startx < -10) {
                        if (goLeft()) {
                            initData();
                            startx = event.getX();
                        }
                    }
                } else if (mode == ZOOM) {
                    perDist = spacing(event);
                    float newDist = spacing(event);
                    // Spreading the fingers zooms in and pinching zooms out, each step then
                    // panning by half the finger spacing.
                    if (newDist - oldDist > 30) {
                        if (blowUp()) {
                            initData();
                            oldDist = newDist;
                        }
                    } else if (newDist - oldDist < -30) {
                        if (shrink()) {
                            initData();
                            oldDist = newDist;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 右移
     */
    public boolean goRight() {
        // Moves the window back one stride, refusing when fewer than extractPoint samples lie
        // before it, so the start never goes negative.
        if (drawStartIndex >= extractPoint) {
            drawStartIndex -= extractPoint;
            return true;
        }
        return false;
    }

    /**
     * 左移
     */
    public boolean goLeft() {
        // Moves forward one stride while the start is still before size - showDataCnt; computeStep
        // clamps drawEndIndex to the list size.
        if (drawStartIndex < srcData.size() - showDataCnt) {
            drawStartIndex += extractPoint;
            return true;
        }
        return false;
    }

    /**
     * 放大
     */
    public boolean blowUp() {
        // Zooming in removes 60 samples from the window, then steps forward half the finger
        // spacing in plotted columns, stopping early at the end of the data. It still returns true
        // then, since the zoom itself changed. Example: perDist 200 with stepx 5 gives 20 forward
        // steps.
        if (modeIndex > 1) {
            modeIndex--;
            computeStep();
            for (int i = 0; i < fromPX2Point(perDist / 2); i++) {
                if (!goLeft()) {
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 缩小
     */
    public boolean shrink() {
        // Zooming out adds 60 samples, up to the whole list at modeIndexCNT, then steps back by
        // the same half spacing.
        if (modeIndex < modeIndexCNT) {
            modeIndex++;
            computeStep();
            for (int i = 0; i < fromPX2Point(perDist / 2); i++) {
                if (!goRight()) {
                    return true;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Distance between the first two pointers; only valid while at least two are down.
     */
    protected float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    protected void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        height = h;
        width = w;
        // The plot is inset 40dp left, right and bottom and 20dp at the top. The bitmap is as wide
        // as the plot but as tall as the view, so time labels below the plot height still fit when
        // it is placed at rectBG.top.
        rectBG = new RectF(40 * dm.density, 20 * dm.density, w - 40 * dm.density, h - 40 * dm.density);
        mBitmap = Bitmap.createBitmap((int) rectBG.width(), h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        initData();
    }

    /**
     * 画背景和曲线
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until setSrcData has run; the background goes first so the curves sit
        // over the grid.
        if (srcData != null) {
            drawBackGroud(canvas);
            canvas.drawBitmap(mBitmap, rectBG.left, rectBG.top, paint);
        }
    }

    /**
     * 画曲线背景
     */
    private void drawBackGroud(Canvas canvas) {
        // 刷背景
        canvas.drawColor(Color.WHITE);
        // The shared paint is set gray here because drawLine leaves it red.
        paint.setColor(Color.rgb(170, 170, 170));
        paint.setStrokeWidth(dm.density);
        canvas.drawLine(0, rectBG.bottom, width, rectBG.bottom, paint);
        // 画虚线横向的线
        float step = rectBG.height() / cntY;
        // y is the label increment, truncated to int. Example: maxY 100, minY 60, cntY 4 gives
        // labels 60, 70, 80, 90, 100, each a quarter of the plot height apart.
        int y = (int) ((maxY - minY) / cntY);
        float[] intervals = new float[]{10, 20};
        PathEffect effects = new DashPathEffect(intervals, 10);

        Paint mpaint = new Paint();
        mpaint.setAntiAlias(true);
        mpaint.setStyle(Paint.Style.STROKE);
        mpaint.setColor(Color.rgb(153, 153, 153));
        mpaint.setPathEffect(effects);
        // 画底部坐标刻度
        paint.setTextSize(16 * dm.density);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("" + (int) minY, 0, rectBG.bottom - 2, paint);
        for (int i = 1; i < cntY + 1; i++) {
            Path path = new Path();
            path.moveTo(0, rectBG.bottom - i * step);
            path.lineTo(width, rectBG.bottom - i * step);
            canvas.drawPath(path, mpaint);
            canvas.drawText("" + (int) (minY + i * y), 0, rectBG.bottom - i * step - 2, paint);
        }
    }

    /**
     * 在指定的坐标处画上一个实心圆点，每5个点画一个
     *
     * @param cx
     *            原点x坐标
     * @param cy
     *            原点y坐标
     */
    protected void drawPoint(Canvas canvas, float cx, float cy, Paint paint, int key, int index) {
        if (isDrawCircle) {
            paint.setStyle(Paint.Style.FILL);
            // index is the plotted column, not the sample index, so dots fall every 5 columns at
            // any zoom.
            if (index % 5 == 0) {
                canvas.drawCircle(cx, cy, 3 * dm.density, paint);
            }
        }
    }

    /**
     * 画时间刻度，每10个点画一个
     *
     * @param cx
     *            原点x坐标
     */
    private void drawTime(Canvas canvas, float cx, Paint paint, int key, int index) {
        // Every tenth column gets the xString entry at its sample index, so the array needs an
        // entry for each sample. Right alignment at cx plus half the text width centers the text
        // on cx. This leaves prPaint gray and in FILL style, which drawBitmap undoes.
        if (index % 10 == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(12 * dm.density);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.rgb(170, 170, 170));
            String text = xString[key];
            canvas.drawText(text, cx + paint.measureText(text) / 2, rectBG.height() + 40, paint);
            canvas.drawLine(cx, rectBG.height(), cx, rectBG.height() - 5 * dm.density, paint);
        }
    }

    /**
     * 画竖线到X轴
     *
     * @param startx
     *            原点x坐标
     */
    private void drawLine(Canvas canvas, float startx, Paint paint) {
        paint.setColor(Color.RED);
        canvas.drawLine(startx, 0, startx, rectBG.height(), paint);
    }

    /**
     * 计算Y轴坐标
     */
    private float getY(float value) {
        // Maps value linearly so maxY lands at the top of the plot and minY at its bottom; the
        // result equals cellHeight * (maxY - value). Example: height 400 and range 60 to 100 give
        // cellHeight 10, so 95 maps to 50 and 60 to 400. maxY must differ from minY.
        float starty = rectBG.height() / (maxY - minY) * maxY;
        float cellHeight = rectBG.height() / (maxY - minY);
        if (value <= minY) {
            value = minY;
        }

        if (value >= maxY) {
            value = maxY;
        }
        return starty - cellHeight * value;
    }

    /** 设置坐标大小和刻度 */
    public void setMaxY(float maxY, float miny, int cntY) {
        this.maxY = maxY;
        this.minY = miny;
        this.cntY = cntY;
    }

    /** 设置数据 */
    public void setSrcData(List<HashMap<String, Integer>> srcData, String[] time) {
        this.srcData = srcData;
        xString = time;
        // A new data set is drawn from its first sample, at up to 120 plotted points again.
        drawStartIndex = 0;
        drawDataCnt = 120;
        // modeIndex is the list size divided by 60, rounded up, so the first view spans the whole
        // list: 150 samples give 3. Nothing is redrawn until drawData or onSizeChanged runs.
        if (this.srcData.size() % 60 == 0) {
            modeIndex = this.srcData.size() / 60;
        } else {
            modeIndex = this.srcData.size() / 60 + 1;
        }
        modeIndexCNT = modeIndex;
    }

    /** 刷新曲线 */
    public void drawData() {
        initData();
    }

    private void initData() {
        // Skips when there is no data or before onSizeChanged has made the bitmap.
        if (null == srcData || srcData.isEmpty() || null == mBitmap) {
            return;
        }

        computeStep();
        drawBitmap();
        invalidate();
    }

    /**
     * 计算步长
     */
    private void computeStep() {
        // When the list fits in drawDataCnt columns each sample is plotted once. Otherwise the
        // window spans modeIndex * 60 samples, capped at the list size, and the column count drops
        // to the window size if that is smaller, else returns to 120. Example: 600 samples at
        // modeIndex 10 give 600 shown, 120 drawn; at modeIndex 1, 60 shown and 60 drawn.
        if (drawDataCnt >= srcData.size()) {
            drawDataCnt = srcData.size();
            showDataCnt = srcData.size();
        } else {
            showDataCnt = modeIndex * 60;
            if (showDataCnt > srcData.size()) {
                showDataCnt = srcData.size();
            }
            if (drawDataCnt >= showDataCnt) {
                drawDataCnt = showDataCnt;
            } else {
                drawDataCnt = 120;
            }
        }

        drawEndIndex = drawStartIndex + showDataCnt;
        if (drawEndIndex > srcData.size()) {
            drawEndIndex = srcData.size();
        }
        // The stride is rounded up so the window never needs more than drawDataCnt columns: 250
        // shown over 120 gives 3.
        if ((showDataCnt % drawDataCnt) == 0) {
            extractPoint = showDataCnt / drawDataCnt;
        } else {
            extractPoint = showDataCnt / drawDataCnt + 1;
        }
        // The horizontal pixels per plotted point depend only on the bitmap width right of xOffset
        // and drawDataCnt, not on how many samples the window holds.
        stepx = (mBitmap.getWidth() - xOffset) / (float) drawDataCnt;
    }

    /**
     * 把血氧和脉率曲线画到缓存位图上
     */
    private void drawBitmap() {
        if (null == srcData || srcData.isEmpty() || null == rectBG) {
            return;
        }
        // CLEAR mode empties the bitmap to transparent whatever the color, so the background from
        // onDraw shows through.
        mCanvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);
        Path pathSpo, pathPR;
        pathSpo = new Path();
        pathPR = new Path();
        int j = 0;
        try {
            pathSpo.moveTo(xOffset, getY(srcData.get(drawStartIndex).get("spo")));
            pathPR.moveTo(xOffset, getY(srcData.get(drawStartIndex).get("PR")));

            // Stopping one stride short of drawEndIndex keeps i + extractPoint inside the list for
            // the gap handling below. Example: window 0 to 600 with stride 5 plots i = 0, 5, ...,
            // 590, which is 119 columns.
            for (int i = drawStartIndex; i < drawEndIndex - extractPoint; i += extractPoint) {
                float spoData = srcData.get(i).get("spo");
                float prData = srcData.get(i).get("PR");
                // A zero reading breaks the line: the pen jumps to this column at the next
                // sample's height without drawing, and no dot is drawn.
                if (spoData == 0) {
                    pathSpo.moveTo(xOffset + (j * stepx), getY(srcData.get(i + extractPoint).get("spo")));
                } else {
                    pathSpo.lineTo(j * stepx + xOffset, getY(spoData));
                    spoPaint.setColor(getResources().getColor(R.color.data_spo2));
                    drawPoint(mCanvas, j * stepx + xOffset, getY(spoData), spoPaint, i, j);
                }

                if (prData == 0) {
                    pathPR.moveTo(xOffset + (j * stepx), getY(srcData.get(i + extractPoint).get("PR")));
                } else {
                    // The color is set again because drawTime leaves prPaint gray.
                    prPaint.setColor(getResources().getColor(R.color.data_pr));
                    pathPR.lineTo(j * stepx + xOffset, getY(prData));
                    drawPoint(mCanvas, j * stepx + xOffset, getY(prData), prPaint, i, j);
                }
                drawTime(mCanvas, j * stepx + xOffset, prPaint, i, j);
                j++;
            }

            spoPaint.setColor(getResources().getColor(R.color.data_spo2));
            prPaint.setColor(getResources().getColor(R.color.data_pr));
            // drawPoint and drawTime leave both paints in FILL, but the paths must be stroked.
            spoPaint.setStyle(Paint.Style.STROKE);
            prPaint.setStyle(Paint.Style.STROKE);
            mCanvas.drawPath(pathSpo, spoPaint);
            mCanvas.drawPath(pathPR, prPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据位置计算索引
     *
     * @param x
     *            触摸点x坐标
     * @return 索引
     */
    private int computle(float x) {
        // This turns a touch x into a sample index by undoing xOffset, the plot inset and stepx,
        // then scaling by extractPoint. For example, 30px past the first point at stepx 10 with
        // extractPoint 3 gives drawStartIndex + 9. Touches outside the plot return -1.
        if (x >= rectBG.left + xOffset && x <= rectBG.right) {
            return (int) ((x - xOffset - rectBG.left) / stepx * extractPoint + drawStartIndex);
        } else {
            return -1;
        }
    }

    private int fromPX2Point(float px) {
        // Converts a pixel distance into whole plotted columns by dividing by stepx and
        // truncating; 0px returns 0 without dividing.
        if (px == 0) {
            return 0;
        }
        return (int) (px / stepx);
    }
}
