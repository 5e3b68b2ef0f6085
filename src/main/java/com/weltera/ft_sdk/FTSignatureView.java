package com.weltera.ft_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for a basic custom view that allows you to draw a simple signature
 */
public class FTSignatureView extends View {
    /**
     * The signature area keeps a fixed height-to-width ratio of 0.561, so a 1000 px wide view gets
     * a 561 px tall white area centred vertically.
     */
    private static final String TAG = "FT_SignatureView";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint();
    private final Paint whitePaint = new Paint();
    private final Path committedSignaturePath = new Path();
    private final Path stagedSignaturePath = new Path();
    private final Path dotPath = new Path();
    private final List<Point> stagedLine = new ArrayList<>();
    private Boolean showInstructions = true;
    private Boolean resetSignature = false;
    private final Rect signatureRect = new Rect();
    private Rect bounds = new Rect();
    private int offsetY = 0;
    private int previousOffsetY = -1;


    /**
     * Constructor
     *
     * @param context
     * @param attrs   Set of attributes
     */
    public FTSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two-argument getColor with a theme exists only from API 23, which is why the call is
        // split on LOLLIPOP_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            setBackgroundColor(getResources().getColor(R.color.ft_background, null));
        } else {
            setBackgroundColor(getResources().getColor(R.color.ft_background));
        }

        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(15f);
        whitePaint.setColor(Color.WHITE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        // With a 1000 x 800 view the area is 1000 x 561 and offsetY is (800 - 561) / 2 = 119; with
        // a 1000 x 400 view the height is capped at 400 and the width becomes round(400 / 0.561) =
        // 713.
        int height = (int) Math.round(width * 0.561);

        //Keep the signature area's aspect ratio and center it in the view
        if (height > getHeight()) {
            height = getHeight();
            width = (int) Math.round(height * (1 / 0.561));

            int offset = (getWidth() - width) / 2;
            // In this branch the area is centred horizontally and starts at the top
            offsetY = 0;
            signatureRect.set(offset, 0, offset + width, height);
        } else {
            int offset = (getHeight() - height) / 2;
            offsetY = offset;
            signatureRect.set(0, offset, width, offset + height);
        }

        //Init the previous offset. Used for reorienting the screen on resizing
        previousOffsetY = previousOffsetY == -1 ? offsetY : previousOffsetY;

        //Fill the signature area with white
        canvas.drawRect(signatureRect, whitePaint);

        // The reset is deferred to the next draw so clear() only has to set flags and invalidate.
        if (resetSignature) {
            resetSignature = false;
            committedSignaturePath.reset();
            stagedSignaturePath.reset();
            dotPath.reset();
            stagedLine.clear();
        }

        int instructionOffsetY = Math.round(height * 0.5f);
        instructionOffsetY += offsetY;
        int instructionOffsetX = Math.round(width * 0.3f) + signatureRect.left;

        if (showInstructions) {
            int textSize = (int) Math.round(height * 0.1);
            textPaint.setColor(Color.GRAY);
            textPaint.setTextSize(textSize);
            final String instructions = getResources().getString(R.string.signature_instructions);
            textPaint.getTextBounds(instructions, 0, instructions.length(), bounds);
            canvas.drawText(instructions, instructionOffsetX, instructionOffsetY, textPaint);
        }

        //Did SignatureView get resized?
        int dy = previousOffsetY - offsetY;
        // When the centring offset changes between draws, the staged points and the committed path
        // are moved by the same amount so strokes stay aligned with the white area.
        if (dy != 0) {
            previousOffsetY = offsetY;
            // The sign is flipped so that dy equals offsetY minus previousOffsetY, the distance
            // the area moved.
            dy *= -1;
            for (Point point : stagedLine) {
                point.y += dy;
            }
            // The committed strokes and the dots are translated; the stroke in progress is rebuilt
            // from the already shifted stagedLine on every draw.
            Matrix matrix = new Matrix();
            matrix.setTranslate(0, dy);
            committedSignaturePath.transform(matrix);
            dotPath.transform(matrix);
        }

        //Draw the committed strokes, then the stroke in progress
        canvas.drawPath(committedSignaturePath, paint);
        drawSignatureLine(canvas, stagedSignaturePath, paint, stagedLine);
        canvas.drawPath(dotPath, dotPaint);
    }


    /**
     * Clears the signature
     */
    public void clear() {
        showInstructions = true;
        resetSignature = true;
        stagedLine.clear();
        invalidate();
    }


    /**
     * Check if the touch event was in the bounds of the SignatureView
     *
     * @param x touch x position
     * @param y touch y position
     * @return true if touch event was inside the bounds of SignatureView
     */
    private boolean isInsideSignature(int x, int y) {
        return signatureRect.contains(x, y);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The instructions are hidden on any touch, even one that lands outside the signature area
        // and is then rejected.
        showInstructions = false;
        final float x = event.getX();
        final float y = event.getY();
        // Events outside the area are not consumed, so a stroke that leaves the area stops
        // receiving its MOVE and UP points from that moment.
        if (!isInsideSignature(Math.round(x), Math.round(y))) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The previous stroke is committed before the new one starts, so
                // committedSignaturePath holds every finished stroke and stagedLine only the
                // current one.
                commitStagedSignature();
                stagedLine.clear();
                stagedLine.add(new Point(x, y));
                // DOWN returns without invalidating, so a single tap is not drawn until a later
                // event triggers a redraw.
                return true;
            case MotionEvent.ACTION_MOVE:
                stagedLine.add(new Point(x, y));
                break;
            case MotionEvent.ACTION_UP:
                stagedLine.add(new Point(x, y));
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }


    /**
     * The whole view is rendered, then cropped to signatureRect, so the result has the size of the
     * white area only; signatureRect is set in onDraw, so it is empty until the view has been
     * drawn at least once.
     */
    private Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);

        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return Bitmap.createBitmap(returnedBitmap, signatureRect.left, signatureRect.top, signatureRect.width(), signatureRect.height());
    }


    /**
     * Returns a bitmap image of the SignatureView
     *
     * @return Bitmap
     */
    public Bitmap getBitmap() {
        return getBitmapFromView(this);
    }


    /**
     * Draw a curve through all the points
     *
     * @param canvas       The canvas to draw on
     * @param path         The path we are using to draw on the canvas
     * @param paint        Object defining the drawing used on the path
     * @param points       ArrayList of points containing all the touch points that will be connected by the curve drawn by spline
     */
    @SuppressWarnings("SameParameterValue")
    private void drawSignatureLine(Canvas canvas, Path path, Paint paint, List<Point> points) {
        int t;
        int pointSize = points.size();
        // An empty point list draws nothing and leaves the path from the previous draw untouched.
        if (pointSize <= 0) {
            return;
        }

        Point p0;
        Point p1;
        p0 = points.get(t = 0);
        path.reset();
        path.moveTo(p0.x, p0.y);
        if (pointSize == 1) {
            //Draw a dot, only the touch point
            dotPath.addCircle(p0.x, p0.y, 5, Path.Direction.CW);
        } else if (pointSize == 2) {
            p1 = points.get(++t);
            if (p1.equals(p0)) {
                //Draw a dot using both points.
                dotPath.addCircle(p0.x, p0.y, 5, Path.Direction.CW);
            } else {
                path.lineTo(p1.x, p1.y);
                canvas.drawPath(path, paint);
            }
        } else {
            // Each cubic segment uses three points and each quad uses two; points left after them
            // are joined with straight lines.
            int numLoops = pointSize - 1;
            Point p2;
            //Bezier loop through the the control points
            while (numLoops >= 2 && t < points.size()) {
                if (numLoops > 2) {
                    p0 = points.get(t);
                    p1 = points.get(++t);
                    p2 = points.get(++t);
                    path.cubicTo(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y);
                    numLoops -= 3;
                } else {
                    p0 = points.get(t);
                    p1 = points.get(++t);
                    path.quadTo(p0.x, p0.y, p1.x, p1.y);
                    numLoops -= 2;
                }
                t++;
            }
            while (t < pointSize) {
                p1 = points.get(t++);
                path.lineTo(p1.x, p1.y);
            }
            canvas.drawPath(path, paint);
        }
    }


    /**
     * Add the stagedSignaturePath to the committedSignaturePath
     */
    private void commitStagedSignature() {
        // The staged path is only filled by drawSignatureLine during onDraw, so points added after
        // the last draw are not part of what gets committed.
        committedSignaturePath.addPath(stagedSignaturePath);
    }


    private class Point {
        float x;
        float y;


        Point(float x, float y) {
            this.x = x;
            this.y = y;
        }


        /**
         * Exact float equality is intended: two samples count as one dot only if they have
         * identical coordinates. hashCode is not overridden, so Point must not be used as a hash
         * key.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Point)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            Point point = (Point) obj;
            return point.x == x && point.y == y;
        }
    }


    /**
     * Check if the View has a signature
     *
     * @return false if the SignatureView is empty
     */
    public boolean isSigned() {
        // Only the current stroke is checked; clear() empties it, so this returns false until the
        // next touch is accepted.
        return !stagedLine.isEmpty();
    }
}
