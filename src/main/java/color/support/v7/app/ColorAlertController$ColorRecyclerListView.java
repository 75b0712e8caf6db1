/*
 * A list view that can clip its drawing to a path with rounded top corners and square bottom
 * corners, using a radius read from a dimension resource. Clipping is off until setNeedClip(true)
 * is called.
 */
package color.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import support.app.res.values.Dimens;

public class ColorAlertController$ColorRecyclerListView extends RecyclerListView {
    private int mCornerRadius;
    private boolean clipEnabled;
    private Path clipPath;

    public ColorAlertController$ColorRecyclerListView(Context paramContext) {
        this(paramContext, null);
    }

    public ColorAlertController$ColorRecyclerListView(Context paramContext,
            AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.mCornerRadius = paramContext.getResources()
                .getDimensionPixelOffset(Dimens.alert_dialog_bottom_corner_radius);
    }

    private void clipToRoundedCorners(Canvas paramCanvas) {
        // addRoundRect takes x,y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners are rounded.
        float[] arrayOfFloat = new float[] { this.mCornerRadius, this.mCornerRadius,
                this.mCornerRadius, this.mCornerRadius, 0.0F, 0.0F, 0.0F, 0.0F };
        // The path is built on the first clip from the width and height at that moment, then
        // reused on later draws.
        if (this.clipPath == null) {
            this.clipPath = new Path();
            this.clipPath.addRoundRect(0,
                    0, getWidth(), getHeight(), arrayOfFloat, Path.Direction.CW);
        }
        paramCanvas.clipPath(this.clipPath);
    }

    @Override
    public void draw(Canvas paramCanvas) {
        // The save before clipping and the restore after super.draw keep the clip from reaching
        // anything drawn later on the same canvas.
        paramCanvas.save();
        if (this.clipEnabled) {
            clipToRoundedCorners(paramCanvas);
        }
        super.draw(paramCanvas);
        paramCanvas.restore();
    }

    public void setNeedClip(boolean paramBoolean) {
        // Does not invalidate; the new setting applies on the next draw.
        this.clipEnabled = paramBoolean;
    }
}
