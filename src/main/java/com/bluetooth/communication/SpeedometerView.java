/*
 * Draws a round analog gauge scaled from 0 to 240, with ticks, labels, a needle and a numeric
 * readout of the current speed. Callers push a value through setSpeed, which clamps it into range
 * and calls invalidate so onDraw repaints; getSpeed returns the clamped value. Each constructor
 * calls init, which builds the shared paints once, and onDraw reads them together with
 * currentSpeed. onMeasure forces a square size so the circle fits both dimensions.
 */
package com.bluetooth.communication;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom speedometer view with analog gauge appearance
 */
public class SpeedometerView extends View {
    private Paint bgPaint, arcPaint, tickPaint, needlePaint, labelPaint, textPaint;
    /**
     * Stays within 0..MAX_SPEED because setSpeed is the only method that writes it.
     */
    private int currentSpeed = 0;
    private static final int MAX_SPEED = 240;
    private static final float MIN_ANGLE = -135; // Angle of speed 0
    private static final float MAX_ANGLE = 135;  // Angle of the maximum speed
    /**
     * Angles follow the Canvas convention: 0 points right and positive turns clockwise, because y
     * grows downward. So -135 is upper left and +135 is lower left, and the 270-degree scale
     * sweeps over the top and right, leaving a gap on the left.
     */
    private static final float ANGLE_RANGE = 270; // Total sweep of the scale in degrees
    private float needleAngle = 0;

    public SpeedometerView(Context context) {
        super(context);
        init();
    }

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedometerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Background circle - Light gray
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.parseColor("#E0E0E0"));
        bgPaint.setStyle(Paint.Style.FILL);

        // Arc background - Dark gray/black for the gauge area
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(Color.parseColor("#2C2C2C"));
        arcPaint.setStyle(Paint.Style.FILL);

        // Tick marks - White
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(3);
        tickPaint.setStyle(Paint.Style.STROKE);

        // Labels - White text on dark background
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(24);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        // Needle - Red color
        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(Color.RED);
        needlePaint.setStrokeWidth(8);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);

        // Text for speed display - White, bold, larger
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(36);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        // Keeps a 20 px margin; the outer ring drawn at radius + 10 uses half of it.
        int radius = Math.min(width, height) / 2 - 20;

        // Draw outer circle background
        canvas.drawCircle(centerX, centerY, radius + 10, bgPaint);

        // Draw main arc background (dark area)
        canvas.drawCircle(centerX, centerY, radius, arcPaint);

        // Draw tick marks and numbers
        for (int i = 0; i <= MAX_SPEED; i += 20) {
            // Float arithmetic, so the division does not truncate. Example: i = 120 gives -135 +
            // 270 * 120 / 240 = 0 degrees, pointing straight right.
            float angle = MIN_ANGLE + (ANGLE_RANGE * i / MAX_SPEED);
            float radian = (float) Math.toRadians(angle);

            // Long ticks for 0, 40, 80, 120, 160, 200, 240
            float startRadius = radius - 15;
            float endRadius = radius - 30;

            // tickPaint is shared across iterations, so both branches set the stroke width;
            // otherwise a minor tick would inherit the width of the major tick before it.
            if (i % 40 == 0) {
                endRadius = radius - 40;
                tickPaint.setStrokeWidth(4);
            } else {
                tickPaint.setStrokeWidth(2);
            }

            float startX = centerX + (float) Math.cos(radian) * startRadius;
            float startY = centerY + (float) Math.sin(radian) * startRadius;
            float endX = centerX + (float) Math.cos(radian) * endRadius;
            float endY = centerY + (float) Math.sin(radian) * endRadius;

            canvas.drawLine(startX, startY, endX, endY, tickPaint);

            // Draw numbers only for major intervals (every 40 units)
            if (i % 40 == 0) {
                float textRadius = radius - 55;
                float textX = centerX + (float) Math.cos(radian) * textRadius;
                // drawText places text by its baseline, so the +8 shifts labels down to sit
                // roughly centred on the computed point.
                float textY = centerY + (float) Math.sin(radian) * textRadius + 8;
                canvas.drawText(String.valueOf(i), textX, textY, labelPaint);
            }
        }

        // Calculate needle angle
        needleAngle = MIN_ANGLE + (ANGLE_RANGE * currentSpeed / MAX_SPEED);
        double needleRadian = Math.toRadians(needleAngle);

        // Draw needle
        float needleLength = radius - 50;
        float needleX = centerX + (float) (needleLength * Math.cos(needleRadian));
        float needleY = centerY + (float) (needleLength * Math.sin(needleRadian));
        canvas.drawLine(centerX, centerY, needleX, needleY, needlePaint);

        // Draw center hub
        Paint hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hubPaint.setColor(Color.parseColor("#C0C0C0"));
        hubPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, 12, hubPaint);

        // Draw center hub accent
        Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentPaint.setColor(Color.RED);
        accentPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, 8, accentPaint);

        // Draw speed text in center
        float textY = centerY + (radius * 0.45f);
        canvas.drawText(currentSpeed + "", centerX, textY, textPaint);
    }

    public void setSpeed(int speed) {
        // Clamps before storing, e.g. 300 becomes 240 and -5 becomes 0; invalidate schedules a
        // redraw with the new value.
        this.currentSpeed = Math.max(0, Math.min(MAX_SPEED, speed));
        invalidate();
    }

    public int getSpeed() {
        return currentSpeed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the smaller of the two offered sizes, whatever the measure-spec mode, so the view
        // is always square.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }
}
