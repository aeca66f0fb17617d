/*
 * Draws a ring split into three coloured arcs sized by three values, a thin inner arc that repeats
 * the first segment, a bold amount in the middle and a smaller grey label below it. The
 * constructor reads sizes and colours from XML attributes, falling back to dp and sp defaults
 * converted by dip2px and sp2px, and then sets up the paints. setCirclePercent turns the three
 * values into shares of their total, stores the amount and requests a redraw. onDraw rebuilds both
 * ovals from mRadius on every pass, and onMeasure sizes the view to the ring's diameter unless
 * given an exact size.
 */
package com.dallator.hsuser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.dallator.hsuser.R;

public class CircleScaleView extends View {

    //画笔样式
    private Paint mPaint;
    /**
     * mPaint draws the thick outer arcs and mPaint2 the thin inner arc; textPaint is shared by
     * both texts, so onDraw resets its size, colour and typeface before each one.
     */
    private Paint mPaint2;
    private Paint textPaint;//绘制文字的画笔

    //圆的半径 圆环扫过角度
    private int mRadius;
    /**
     * Reused for each arc in turn, so after a draw it holds only the last arc's sweep.
     */
    private float sweepAngle;
    //外圆环的宽度
    private float mCircleWidth;
    //外圆和内圆的矩形
    private RectF mRectF;
    /**
     * Both ovals are rebuilt in onDraw; mRectF2's width also sets the width limit for both texts.
     */
    private RectF mRectF2;

    //内圆的宽度 和 与外圆的间距
    private float circleStroke;
    /**
     * circleStroke is not read from attributes; the constructor fixes it at 1dp.
     */
    private float circleSpace;
    //下方文字与中心的间距
    private float textMarginTop;
    //文本字号
    private int textSize;

    private int textSize2;
    private int firstColor;
    private int secondColor;
    private int thirdlyColor;
    private int textColor;

    //宽高像素
    private int mWith;
    /**
     * Written only by onMeasure; onDraw positions the text with getWidth and getHeight instead.
     */
    private int mHeight;

    private float firstPercent;
    private float secondPercent;
    /**
     * Each is a fraction of the total passed to setCirclePercent; all three stay zero until that
     * call, which gives zero sweeps.
     */
    private float thirdlyPercent;

    private String text = "积分余额";
    /**
     * Null until setCirclePercent runs; onDraw then skips the amount, while the label in text is
     * always drawn.
     */
    private String amount;

    public CircleScaleView(Context context) {
        this(context, null);
    }

    public CircleScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleScaleView, defStyleAttr, 0);

        a.getIndexCount();

        mCircleWidth = a.getDimensionPixelSize(R.styleable.CircleScaleView_circleWidth, dip2px(context, 6)); // 默认值为 6dp
        mRadius = a.getDimensionPixelSize(R.styleable.CircleScaleView_radius, dip2px(context, 45)); // 默认值为 45dp
        circleSpace = a.getDimensionPixelSize(R.styleable.CircleScaleView_circleSpace, dip2px(context, 3)); // 默认值为 3dp
        textMarginTop = a.getDimensionPixelSize(R.styleable.CircleScaleView_textMarginTop, dip2px(context, 10)); // 默认值为 10dp
        textSize = a.getDimensionPixelSize(R.styleable.CircleScaleView_textSize, sp2px(context, 18)); // 默认值为 18sp
        textSize2 = a.getDimensionPixelSize(R.styleable.CircleScaleView_textSize2, sp2px(context, 12)); // 默认值为 12sp
        firstColor = a.getColor(R.styleable.CircleScaleView_firstColor, Color.parseColor("#FF3823"));
        secondColor = a.getColor(R.styleable.CircleScaleView_secondColor, Color.parseColor("#FFC73F"));
        thirdlyColor = a.getColor(R.styleable.CircleScaleView_thirdlyColor, Color.parseColor("#24B5F9"));
        textColor = a.getColor(R.styleable.CircleScaleView_textColor, Color.parseColor("#282C33"));
        circleStroke = dip2px(context, 1);
        a.recycle();
        initPaint();
    }


    /**
     * 初始化画笔
     */
    private void initPaint() {
        if (mPaint == null) mPaint = new Paint();
        mPaint.setAntiAlias(true);

        //设置画笔的样式Paint.Style.STROKE：描边  Paint.Style.FILL:填充内部 Paint.Style.FILL_AND_STROKE：填充内部和描边
        mPaint.setStyle(Paint.Style.STROKE);
        if (mPaint2 == null) {
            mPaint2 = new Paint();
        }
        mPaint2.setAntiAlias(true);
        mPaint2.setStyle(Paint.Style.STROKE);
        if (textPaint == null) textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
    }

    /**
     * 绘制外圈三段圆弧、内圈细圆弧以及中间的金额和说明文字
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setStrokeWidth(mCircleWidth);//外圈
        // Inset by half the stroke because a stroke is centred on the oval's edge, so the ring's
        // outer edge stays within 0 to 2 * mRadius; with mRadius 90 px and a 12 px width the oval
        // runs from 6 to 174.
        mRectF = new RectF(mCircleWidth / 2.0f, mCircleWidth / 2.0f, mRadius * 2 - mCircleWidth / 2.0f, mRadius * 2 - mCircleWidth / 2.0f);
        sweepAngle = 360 * firstPercent;
        mPaint.setColor(firstColor);
        //外圈上半部分
        canvas.drawArc(mRectF, -180, sweepAngle, false, mPaint);

        // 内圈细圆环
        mPaint2.setStrokeWidth(circleStroke);//内圈
        // Inset by the outer width, the gap and half the inner stroke; continuing the example with
        // a 6 px gap and a 2 px stroke gives 19 to 161, an inner width of 142 px.
        mRectF2 = new RectF(mCircleWidth + circleSpace + circleStroke / 2, mCircleWidth + circleSpace + circleStroke / 2,
                mRadius * 2 - mCircleWidth - circleSpace - circleStroke / 2, mRadius * 2 - mCircleWidth - circleSpace - circleStroke / 2);
        mPaint2.setColor(firstColor);//当前显示片段(I区)颜色
        // The inner arc repeats only the first segment's start and sweep, so it marks that share
        // alone.
        canvas.drawArc(mRectF2, -180, sweepAngle, false, mPaint2);

        //外圈右下四分之一
        sweepAngle = 360 * secondPercent;
        mPaint.setColor(secondColor);
        // Each arc starts where the one before it ends and sweeps its share of 360 degrees, so the
        // three arcs close the full ring; shares of 180, 90 and 90 give the upper half and the two
        // lower quarters.
        canvas.drawArc(mRectF, -180 + 360 * firstPercent, sweepAngle, false, mPaint);

        //外圈左下四分之一
        sweepAngle = 360 * thirdlyPercent;
        mPaint.setColor(thirdlyColor);
        // Starts where the first two arcs together end, so the three arcs follow one another
        // around the ring.
        canvas.drawArc(mRectF, -180 + 360 * (firstPercent + secondPercent), sweepAngle, false, mPaint);

        /**内圈中间的金额文字*/
        int size = textSize;
        textPaint.setTextSize(size);
        if (amount != null) {
            // Shrinks the amount text one pixel at a time until it fits inside the inner ring,
            // less twice the ring stroke and 8 px of extra room; each draw starts again from
            // textSize, so a shorter amount gets its full size back.
            while (textPaint.measureText(amount) > mRectF2.width() - circleStroke * 2 - 8) { //8为预留多一点
                size--;
                textPaint.setTextSize(size);
            }
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(textColor);
        textPaint.setStrokeWidth(0);
        Rect bounds = new Rect();
        if (amount != null) {
            textPaint.getTextBounds(amount, 0, amount.length(), bounds);
        }
        // Metrics are read at the amount's fitted size, before the bold typeface is set, and later
        // also place the lower label.
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();

        // The amount's baseline is the vertical centre, so its glyphs sit just above the middle;
        // the ovals depend only on mRadius and start at the view's top-left corner, so the text
        // lands inside the ring when the view is 2 * mRadius square.
        int baseline = getHeight() / 2;

        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);//设置字体
        textPaint.setTypeface(tf);//设置粗体


        if (amount != null) {
            canvas.drawText(amount, getWidth() / 2, baseline, textPaint);
        }

        //==========绘制下方文字
        int size2 = textSize2;
        textPaint.setTextSize(size2);
        if (text != null) {
            // Same shrink-to-fit for the lower label, with 10 px of extra room, also starting
            // again from textSize2 on each draw.
            while (textPaint.measureText(text) > mRectF2.width() - circleStroke * 2 - 10) {
                size2--;
                textPaint.setTextSize(size2);
            }
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.parseColor("#949AA8"));
        textPaint.setStrokeWidth(0);
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // (bottom - top) / 2 - bottom equals -(top + bottom) / 2, which centres a line of the
        // amount's font on getHeight() / 2 + textMarginTop; for top -40 and bottom 10 that adds 25
        // - 10 = 15 px.
        int baseline2 = getHeight() / 2 + (int) textMarginTop + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;

        Typeface tf2 = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);//设置字体
        textPaint.setTypeface(tf2);//设置不加粗粗体


        canvas.drawText(text, getWidth() / 2, baseline2, textPaint);
    }

    /**
     * 设置测量宽高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //exactly精确尺寸;atmost 最大尺寸;unspecified
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (modeWidth == MeasureSpec.EXACTLY) {
            // In EXACTLY mode the measured size is the given size; in AT_MOST and UNSPECIFIED mode
            // it is the diameter.
            mWith = sizeWidth;
        } else {
            // In AT_MOST mode the diameter is used even when it is larger than the given limit.
            mWith = mRadius * 2;
        }

        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeHeight == MeasureSpec.EXACTLY) {
            mHeight = sizeHeight;
        } else {
            mHeight = mRadius * 2;
        }
        setMeasuredDimension(mWith, mHeight);
    }

    /**
     * 设置第一、第二、第三个百分比
     */
    public void setCirclePercent(float first, float second, float third, String amount) {
        float total = first + second + third;
        // Values 2, 1 and 1 give 0.5, 0.25 and 0.25, that is sweeps of 180, 90 and 90 degrees; a
        // total of zero makes each float division NaN or infinite.
        firstPercent = first / total;
        secondPercent = second / total;
        thirdlyPercent = third / total;
        this.amount = amount;
        invalidate();//刷新
    }

    /**
     * 根据手机分辨率从dp转成px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to the nearest pixel; 3dp at a
        // density of 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从sp转成px
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }
}
