package com.bluetooth.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerViewTest {
    private final SpeedometerView view = new SpeedometerView(RuntimeEnvironment.getApplication());

    @Test
    public void clampsTheSpeed() {
        view.setSpeed(300);
        assertEquals(240, view.getSpeed());
        view.setSpeed(-10);
        assertEquals(0, view.getSpeed());
    }

    @Test
    public void measuresSquareOnTheSmallerSide() {
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY));
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(240, view.getMeasuredHeight());
    }

    @Test
    public void drawsTheScaleAndTheNeedle() {
        view.layout(0, 0, 240, 240);
        view.setSpeed(240);
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        assertEquals(List.of("0", "40", "80", "120", "160", "200", "240", "240"), texts);
        // 13 ticks, then the needle from the centre; 240 points down to the left at 135 degrees.
        assertEquals(14, shadowOf(canvas).getLinePaintHistoryCount());
        ShadowCanvas.LinePaintHistoryEvent needle = shadowOf(canvas).getDrawnLine(13);
        assertEquals(120, needle.startX, 0);
        assertEquals(120 - 50 * Math.sqrt(0.5), needle.stopX, 0.01);
        assertEquals(120 + 50 * Math.sqrt(0.5), needle.stopY, 0.01);
    }
}
