/*
 * Draws a scanner overlay: a translucent mask over the whole view except a centered scan window,
 * plus four L-shaped corner marks on the window's edges. onSizeChanged sizes the window from
 * widthRatio and heightRatio. onDraw needs that window and draws nothing until it exists. Colours,
 * ratios, stroke width and corner rounding come from field defaults, optionally overridden by XML
 * attributes in the two-argument constructor, and are turned into two paints by initPaints. The
 * chainable setters change fields or paints and request a redraw.
 */
package com.milatro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.milatro.R;

public class ScannerView extends View {

    public int maskColor = Color.parseColor("#60000000");
    public int borderColor = Color.parseColor("#FFFFFFFF");
    /**
     * Fractions of the view's width and height taken by the scan window, e.g. 0.8 of a 1000 px
     * width gives an 800 px window.
     */
    public float widthRatio = 0.8f;
    public float heightRatio = 0.3f;
    /**
     * Length of each corner arm, as a fraction of the window size on that axis (see onDraw).
     */
    public float borderLineWidthRatio = 0.1f;
    public float borderLineHeightRatio = 0.2f;
    public int borderStrokeWidth = 5;
    /**
     * Used for both the mask outline and the border corner effect when rounding is on; it is not
     * read from XML attributes.
     */
    public int borderCornerRadius = 25;
    public boolean borderCornerRounded = false;

    /**
     * Null until the first onSizeChanged; onDraw returns early while it is null.
     */
    public Rect scanRect;
    public Paint maskPaint;
    public Paint borderPaint;

    public ScannerView(Context context) {
        super(context);
        initPaints();
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes missing from XML fall back to the current field values, so the defaults above
        // still apply.
        final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScannerView, 0, 0);
        try {
            maskColor = typedArray.getColor(R.styleable.ScannerView_maskColor, maskColor);
            borderColor = typedArray.getColor(R.styleable.ScannerView_borderColor, borderColor);
            widthRatio = typedArray.getFloat(R.styleable.ScannerView_widthRatio, widthRatio);
            heightRatio = typedArray.getFloat(R.styleable.ScannerView_heightRatio, heightRatio);
            borderLineWidthRatio = typedArray.getFloat(R.styleable.ScannerView_borderLineWidthRatio, borderLineWidthRatio);
            borderLineHeightRatio = typedArray.getFloat(R.styleable.ScannerView_borderLineHeightRatio, borderLineHeightRatio);
            borderStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.ScannerView_borderStrokeWidth, borderStrokeWidth);
            borderCornerRounded = typedArray.getBoolean(R.styleable.ScannerView_borderConnerRounded, borderCornerRounded);
        } finally {
            typedArray.recycle();
        }
        // Runs after the attributes are read so that the paints pick up the XML colours and stroke
        // width.
        initPaints();
    }

    public final void initPaints() {
        maskPaint = new Paint();
        maskPaint.setColor(maskColor);

        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderStrokeWidth);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        if (borderCornerRounded) {
            borderPaint.setPathEffect(new CornerPathEffect(borderCornerRadius));
        }
        borderPaint.setAntiAlias(true);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (scanRect == null) {
            return;
        }

        // draw mask
        final RectF rect = new RectF(scanRect.left, scanRect.top, scanRect.right, scanRect.bottom);
        final Path path = new Path();
        path.addRoundRect(rect, borderCornerRounded ? borderCornerRadius : 0, borderCornerRounded ? borderCornerRadius : 0, Path.Direction.CW);
        // Inverse winding fills everything outside the rectangle, so the mask dims the view around
        // the window and leaves the window clear.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(path, maskPaint);

        // draw border
        final int borderWidth = (int) (canvas.getWidth() * borderLineWidthRatio * widthRatio);
        final int borderHeight = (int) (canvas.getHeight() * borderLineHeightRatio * heightRatio);

        // top left corner
        Path cornerPath = new Path();
        // Each corner starts at the end of its vertical arm, goes to the window's corner point,
        // then runs along the horizontal arm.
        cornerPath.moveTo(scanRect.left, scanRect.top + borderHeight);
        cornerPath.lineTo(scanRect.left, scanRect.top);
        cornerPath.lineTo(scanRect.left + borderWidth, scanRect.top);
        canvas.drawPath(cornerPath, borderPaint);

        // top right corner
        cornerPath.moveTo(scanRect.right, scanRect.top + borderHeight);
        cornerPath.lineTo(scanRect.right, scanRect.top);
        cornerPath.lineTo(scanRect.right - borderWidth, scanRect.top);
        canvas.drawPath(cornerPath, borderPaint);

        // bot right corner
        cornerPath.moveTo(scanRect.right, scanRect.bottom - borderHeight);
        cornerPath.lineTo(scanRect.right, scanRect.bottom);
        cornerPath.lineTo(scanRect.right - borderWidth, scanRect.bottom);
        canvas.drawPath(cornerPath, borderPaint);

        // bot left corner
        cornerPath.moveTo(scanRect.left, scanRect.bottom - borderHeight);
        cornerPath.lineTo(scanRect.left, scanRect.bottom);
        cornerPath.lineTo(scanRect.left + borderWidth, scanRect.bottom);
        canvas.drawPath(cornerPath, borderPaint);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Reads getWidth and getHeight instead of the arguments, which lets setBorderSize call it
        // with any values. Example: 1000x2000 with the default ratios gives an 800x600 window at
        // offset (100, 700), i.e. Rect(100, 700, 900, 1300).
        final Point point = new Point(getWidth(), getHeight());
        final int finderWidth = (int) (getWidth() * widthRatio);
        final int finderHeight = (int) (getHeight() * heightRatio);
        final int offsetX = (point.x - finderWidth) / 2;
        final int offsetY = (point.y - finderHeight) / 2;
        scanRect = new Rect(offsetX, offsetY, offsetX + finderWidth, offsetY + finderHeight);
    }

    public ScannerView setMaskColor(int maskColor) {
        // Changes only the paint's colour; invalidate schedules a redraw with it.
        maskPaint.setColor(maskColor);
        invalidate();
        requestLayout();
        return this;
    }

    public ScannerView setBorderColor(int borderColor) {
        borderPaint.setColor(borderColor);
        invalidate();
        requestLayout();
        return this;
    }

    public ScannerView setBorderLineSize(float borderLineWidthRatio, float borderLineHeightRatio) {
        // Stored only in fields, since onDraw computes the arm lengths from them on each draw.
        this.borderLineWidthRatio = borderLineWidthRatio;
        this.borderLineHeightRatio = borderLineHeightRatio;
        invalidate();
        requestLayout();
        return this;
    }

    /**
     * This flag drives the mask outline in onDraw and the border paint's corner effect.
     */
    public ScannerView setBorderCornerRounded(boolean rounded) {
        this.borderCornerRounded = rounded;
        // Passing false clears the path effect, so the corner marks go back to sharp joins.
        borderPaint.setPathEffect(rounded ? new CornerPathEffect(borderCornerRadius) : null);
        invalidate();
        requestLayout();
        return this;
    }

    public ScannerView setBorderStrokeWidth(int borderStrokeWidth) {
        this.borderStrokeWidth = borderStrokeWidth;
        // Kept in the field and applied to the paint, so initPaints and onDraw agree on the
        // current width.
        borderPaint.setStrokeWidth(borderStrokeWidth);
        invalidate();
        requestLayout();
        return this;
    }

    /**
     * scanRect is recomputed for the current size, and the arm lengths in onDraw pick up the new
     * ratios on the next draw.
     */
    public ScannerView setBorderSize(float widthRatio, float heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        // Called directly with the current size so that scanRect is rebuilt from the new ratios
        // without waiting for a real size change.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
        requestLayout();
        return this;
    }

}
