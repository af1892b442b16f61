/*
 * Draws an image with rounded corners. Each of the four image setters here routes the image
 * through RoundedCornerDrawable, which rasterises it to a bitmap, paints it through a clamped
 * BitmapShader and fills a rounded-rectangle path with that paint. The corner radii come from XML
 * attributes. updateDrawable pushes them, together with the scale type, into the drawable after
 * every image, scale type or size change. Each push resets the drawable's one-time bounds
 * computation, so the next draw rescales the radii against the canvas matrix that ImageView
 * applied. A layer list is wrapped layer by layer instead, and its layers keep zero radii.
 */
package free.vpn.proxy.china.vpn.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import free.vpn.proxy.china.vpn.R;

/**
 * ImageView that draws its image with rounded corners by rasterising it into
 * RoundedCornerDrawable. Its size is locked to a 1.7777778 width-to-height ratio when only one
 * side is exact.
 */
public class CornerImageView extends AppCompatImageView {
    /**
     * Eight values stored as x/y pairs per corner, in the order top-left, top-right, bottom-right,
     * bottom-left, which is the layout Path.addRoundRect expects. The constructor replaces this
     * array.
     */
    private float[] radii = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    /**
     * The scaleType attribute's value is used directly as a position here. This order must match
     * the attribute's values, and a value above 7 throws.
     */
    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE};
    /**
     * A value of 0 means the image did not come from a resource. setImageResource skips reloading
     * when given the id already stored, and the other setters reset it to 0 so the same id loads
     * again later.
     */
    private int imageResId;
    /**
     * The wrapped drawable last handed to the superclass; updateDrawable configures it only when
     * it is a RoundedCornerDrawable.
     */
    private Drawable drawable;
    /**
     * Kept apart from the superclass's copy so that getScaleType and the drawable always see the
     * same value.
     */
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    /**
     * Paints a bitmap through a shader into a rounded rectangle. For scale types that rely on the
     * canvas matrix, its radii start in view pixels and are divided by the canvas scale on the
     * first draw.
     */
    private static class RoundedCornerDrawable extends Drawable {
        // The bitmap we're clipping
        private Bitmap bitmap;
        // Intrinsic dimensions for the bitmap
        private final int intrinsicWidth;
        private final int intrinsicHeight;

        // Input radii adjusted by the image scaling. Specified as [TL_X, TL_Y, TR_X, TR_Y, BR_X,
        // BR_Y, BL_X, BL_Y]
        private float[] radii = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
        // Reference to the BitmapShader we'll draw with
        private BitmapShader shader;
        /**
         * An anti-aliased fill paint that carries the shader; alpha, dither, filtering and colour
         * filters set on the drawable all go here.
         */
        private final Paint paint;
        // Bounds of the bitmap at its scaled size
        private final RectF viewBounds = new RectF();
        // The rectangle the rounded shape is drawn into
        private RectF drawRect = new RectF();
        private ScaleType scaleType = ScaleType.FIT_CENTER;

        /**
         * Rebuilt on every draw from drawRect and radii.
         */
        private Path clipPath = new Path();
        /**
         * Bounds and radius scaling are worked out from the first canvas drawn on after the radii
         * were set, and then reused. Dividing the radii again on each draw would shrink them every
         * frame.
         */
        private boolean matrixApplied = false;


        /**
         * A null bitmap gives null rather than a drawable, and setImageBitmap passes that on,
         * which clears the image.
         */
        static RoundedCornerDrawable fromBitmap(Bitmap bitmap, Resources res) {
            if (bitmap != null) {
                return new RoundedCornerDrawable(bitmap, res);
            } else {
                return null;
            }
        }

        /**
         * A drawable that is already wrapped is returned as it is, so wrapping twice is harmless.
         * A layer list is changed in place, with each layer replaced by its own wrapped version
         * through recursion, and the same object is returned. Anything else is rasterised; if that
         * fails, the original drawable is returned unwrapped and is drawn without rounding.
         */
        static Drawable wrapDrawable(Drawable drawable, Resources res) {
            if (drawable != null) {
                if (drawable instanceof RoundedCornerDrawable) {
                    return drawable;
                } else if (drawable instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = ((LayerDrawable) drawable);
                    int layerCount = layerDrawable.getNumberOfLayers();
                    Drawable childDrawable;
                    for (int i = 0; i < layerCount; i++) {
                        childDrawable = layerDrawable.getDrawable(i);
                        layerDrawable.setDrawableByLayerId(layerDrawable.getId(i), wrapDrawable(childDrawable, res));
                    }
                    return layerDrawable;
                } else {
                    Bitmap bitmap = toBitmap(drawable);
                    if (bitmap != null) {
                        return new RoundedCornerDrawable(bitmap, res);
                    } else {
                        Log.w("RoundedCornerDrawable", "Failed to create bitmap from drawable!");
                    }
                }
            }

            return drawable;
        }

        static Bitmap toBitmap(Drawable drawable) {
            if (drawable == null) {
                return null;
            } else if (drawable instanceof BitmapDrawable) {
                // A BitmapDrawable's own bitmap is used directly, without drawing it again.
                return ((BitmapDrawable) drawable).getBitmap();
            }

            // Each side is at least 2 pixels, so a drawable with no intrinsic size (reported as
            // -1, as a ColorDrawable does) still renders into a 2 x 2 bitmap.
            int width = Math.max(drawable.getIntrinsicWidth(), 2);
            int height = Math.max(drawable.getIntrinsicHeight(), 2);

            Bitmap bitmap = null;
            try {
                Bitmap created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(created);
                // Drawing sets the passed-in drawable's bounds to the bitmap size as a side
                // effect.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                bitmap = created;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        RoundedCornerDrawable(Bitmap bitmap, Resources res) {
            this.bitmap = bitmap;
            this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The intrinsic size is the bitmap scaled to the screen density, and viewBounds
            // mirrors it as the rectangle drawn for the fit scale types.
            this.intrinsicWidth = bitmap.getScaledWidth(res.getDisplayMetrics());
            this.intrinsicHeight = bitmap.getScaledHeight(res.getDisplayMetrics());
            viewBounds.set(0, 0, intrinsicWidth, intrinsicHeight);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setShader(shader);
        }

        @Override
        public boolean isStateful() {
            return super.isStateful();
        }

        @Override
        protected boolean onStateChange(int[] state) {
            return super.onStateChange(state);
        }

        /**
         * Picks the rectangle to fill and adjusts the radii for the scale type, using the clip
         * bounds and matrix that ImageView set on the canvas for this drawable.
         */
        private void computeBounds(Canvas canvas) {
            Rect clipBounds = canvas.getClipBounds();
            Matrix canvasMatrix = canvas.getMatrix();

            if (ScaleType.CENTER == scaleType) {
                // For CENTER, the clip bounds are filled with the unscaled bitmap and the radii
                // stay unchanged.
                drawRect.set(clipBounds);
            } else if (ScaleType.CENTER_CROP == scaleType) {
                // For example, a canvas x scale of 2 turns a radius of 20 into 10 in drawable
                // units, which the canvas scales back to 20 on screen.
                scaleRadii(canvasMatrix);
                drawRect.set(clipBounds);
            } else if (ScaleType.FIT_XY == scaleType) {
                // FIT_XY stretches the shader from the intrinsic bounds onto the clip bounds
                // instead of relying on the canvas matrix, so the radii stay in view pixels.
                Matrix m = new Matrix();
                m.setRectToRect(viewBounds, new RectF(clipBounds), Matrix.ScaleToFit.FILL);
                shader.setLocalMatrix(m);
                drawRect.set(clipBounds);
            } else if (ScaleType.FIT_START == scaleType
                    || ScaleType.FIT_END == scaleType
                    || ScaleType.FIT_CENTER == scaleType
                    || ScaleType.CENTER_INSIDE == scaleType) {
                // These types draw the bitmap at its intrinsic size and let the canvas matrix
                // place and scale it, so the radii must be divided by that scale first.
                scaleRadii(canvasMatrix);
                drawRect.set(viewBounds);
            } else if (ScaleType.MATRIX == scaleType) {
                scaleRadii(canvasMatrix);
                drawRect.set(viewBounds);
            }
        }

        private void scaleRadii(Matrix m) {
            final float[] mvalues = new float[9];
            // Only the x scale factor is read, and it is applied to all eight values.
            m.getValues(mvalues);
            for (int i = 0; i < radii.length; ++i) {
                radii[i] /= mvalues[Matrix.MSCALE_X];
            }
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // save and restore leave the caller's canvas state as it was after the draw.
            canvas.save();

            if (!matrixApplied) {
                computeBounds(canvas);
                matrixApplied = true;
            }

            clipPath.reset();
            clipPath.addRoundRect(drawRect, radii, Path.Direction.CW);
            // The rounded shape is filled with the shader paint rather than used as a canvas clip,
            // so the bitmap shows only inside it.
            canvas.drawPath(clipPath, paint);

            canvas.restore();
        }

        void setRadii(float[] radii) {
            // Null is ignored. Otherwise the values are copied into this drawable's own array, so
            // the later division in scaleRadii never alters the view's radii.
            if (radii == null) {
                return;
            } else if (radii.length != 8) {
                throw new ArrayIndexOutOfBoundsException("radii[] needs 8 values");
            }
            System.arraycopy(radii, 0, this.radii, 0, radii.length);
            // Clearing the flag makes the next draw recompute the bounds and rescale the fresh
            // copy exactly once.
            matrixApplied = false;
        }

        @Override
        public int getOpacity() {
            // Reported as opaque only when a bitmap without alpha is drawn at full paint alpha.
            return bitmap == null || bitmap.hasAlpha() || paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicHeight;
        }

        public void setScaleType(ScaleType scaleType) {
            // A null scale type keeps the previous one.
            if (scaleType == null) {
                return;
            }
            this.scaleType = scaleType;
        }
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView, defStyleAttr, 0);
        // Field initializers run after the superclass constructor, so any scale type set there
        // would be reset to FIT_CENTER. Reading the attribute again here restores it, and -1
        // (attribute absent) keeps the default.
        final int index = arr.getInt(R.styleable.CornerImageView_android_scaleType, -1);
        if (index >= 0) {
            setScaleType(SCALE_TYPES[index]);
        }

        // getDimensionPixelSize converts dimensions to whole pixels, and an absent attribute gives
        // 0.
        float topLeftRadius = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_top_left_radius, 0);
        float topRightRadius = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_top_right_radius, 0);
        float bottomLeftRadius = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_bottom_left_radius, 0);
        float bottomRightRadius = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_bottom_right_radius, 0);
        float radius = arr.getDimensionPixelSize(R.styleable.CornerImageView_corner_radius, 0);
        if (topLeftRadius < 0 || topRightRadius < 0 || bottomLeftRadius < 0 || bottomRightRadius < 0 || radius < 0) {
            throw new IllegalArgumentException("radius values cannot be negative.");
        } else if (radius > 0) {
            this.radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        } else {
            this.radii = new float[]{
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius};
        }

        // The TypedArray is recycled only after the last attribute read.
        arr.recycle();

        // Any image set while the superclass constructor ran was configured before this class's
        // fields were initialised, so this pushes the final scale type and radii into it.
        updateDrawable();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The other side is derived only when exactly one side is EXACTLY; with both or neither
        // exact, the specs pass through unchanged. Padding is removed before the ratio is applied
        // and added back after. For example, an exact width of 320 with no padding gives a height
        // of (int)(320 / 1.7777778 + 0.5) = 180.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((width / 1.7777778f) + 0.5f) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((height * 1.7777778f) + 0.5f) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the canvas matrix ImageView uses, so the original radii are pushed
        // again, and the next draw rescales them.
        updateDrawable();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so that state changes show, since the drawable keeps the base class's state
        // handling.
        invalidate();
    }

    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        this.scaleType = scaleType;
        updateDrawable();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A drawable set directly has no resource id, so the stored id is cleared.
        imageResId = 0;
        this.drawable = RoundedCornerDrawable.wrapDrawable(drawable, getResources());
        super.setImageDrawable(this.drawable);
        updateDrawable();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        // Passing the same id as before does nothing, so repeated calls with one id do not reload
        // or re-rasterise.
        if (imageResId != resId) {
            imageResId = resId;
            drawable = loadDrawable();

            super.setImageDrawable(drawable);
            updateDrawable();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // The superclass loads the URI, and its drawable is then wrapped through setImageDrawable,
        // which also clears imageResId.
        setImageDrawable(getDrawable());
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        imageResId = 0;
        drawable = RoundedCornerDrawable.fromBitmap(bm, getResources());
        super.setImageDrawable(drawable);
        updateDrawable();
    }

    /**
     * Pushes the view's scale type and radii into the wrapped drawable; when there is no image,
     * or it is not one wrapped drawable (a layer list, or one that could not be rasterised), this
     * does nothing.
     */
    private void updateDrawable() {
        if (!(drawable instanceof RoundedCornerDrawable)) {
            return;
        }

        ((RoundedCornerDrawable) drawable).setScaleType(scaleType);
        ((RoundedCornerDrawable) drawable).setRadii(radii);
    }

    /**
     * Returns null when resources are unavailable or no id is stored; otherwise it returns the
     * loaded drawable, wrapped like any other.
     */
    private Drawable loadDrawable() {
        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        Drawable d = imageResId != 0 ? resources.getDrawable(imageResId) : null;
        return RoundedCornerDrawable.wrapDrawable(d, getResources());
    }
}
