/*
 * A Builder converts sizes and margins from dp to pixels, and create() gives the button square
 * FrameLayout parameters with a gravity. show adds the button to the activity's content view only
 * when it has no parent, then makes it visible. hide uses GONE but leaves it attached, and
 * removeFromView detaches it. onDraw sizes every part from the smaller side of the view: the
 * circle's radius, the drawable's square and the text size.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// A round button drawn over the activity's content: a circle of the button colour with the drawable in its middle,
// and its content description, if any, written over them
class FloatingActionButton extends View {

    private final Activity _activity;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable _drawable;
    /**
     * Starts true because a new button is not attached yet. It records only the last show or hide
     * call, so a setVisibility made elsewhere does not change it.
     */
    private boolean _hidden = true;

    public FloatingActionButton(Activity activity) {
        super(activity);
        _activity = activity;
        _textPaint.setColor(Color.WHITE);
        _textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void showFloatingActionButton() {
        // ViewGroup.addView throws if the child already has a parent, so the button is added only
        // on the first show, or the first show after removeFromView.
        if (getParent() == null) {
            ((ViewGroup) _activity.findViewById(android.R.id.content)).addView(this);
        }
        setVisibility(View.VISIBLE);
        _hidden = false;
    }

    public void hideFloatingActionButton() {
        // GONE rather than INVISIBLE, so the button takes no layout space while hidden.
        setVisibility(View.GONE);
        _hidden = true;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void removeFromView() {
        // Does nothing when the button is not attached, so it may be called more than once.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side keeps the circle inside the view. For example, 100 by 80 gives radius
        // 40, centred at (50, 40).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, _paint);
        if (_drawable != null) {
            // The drawable is a square whose side equals the radius. With radius 40, half is 20,
            // so for a 100 by 80 view the bounds are 30 to 70 across and 20 to 60 down.
            int half = (int) (radius / 2);
            _drawable.setBounds(getWidth() / 2 - half, getHeight() / 2 - half, getWidth() / 2 + half, getHeight() / 2 + half);
            _drawable.draw(canvas);
        }
        CharSequence word = getContentDescription();
        if (word != null) {
            // The text height follows the button: half the radius, so 20 for radius 40.
            _textPaint.setTextSize(radius / 2);
            // ascent is negative and descent positive, so subtracting their mean puts the middle
            // of the glyphs on the vertical centre. With ascent -15, descent 5 and height 80, the
            // baseline is 40 + 5 = 45.
            float baseline = getHeight() / 2f - (_textPaint.ascent() + _textPaint.descent()) / 2;
            canvas.drawText(word.toString(), getWidth() / 2f, baseline, _textPaint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setState returns true only when the drawable's look changed, so the button is redrawn
        // only then.
        if (_drawable != null && _drawable.setState(getDrawableState())) {
            invalidate();
        }
    }

    /**
     * Any value not set stays 0: colour 0 is fully transparent, gravity 0 means no gravity, and
     * size 0 gives a button 0 by 0 pixels.
     */
    public static class Builder {
        private final Activity _activity;
        private final float _density;
        private Drawable _drawable;
        private int _color;
        private int _gravity;
        private int _size;
        private int _left, _top, _right, _bottom;

        public Builder(Activity activity) {
            _activity = activity;
            // Density is read once, and each dp value is converted when its setter is called.
            _density = activity.getResources().getDisplayMetrics().density;
        }

        public Builder withDrawable(Drawable drawable) {
            _drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            _color = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            _gravity = gravity;
            return this;
        }

        public Builder withButtonSize(int dp) {
            _size = _toPixels(dp);
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            _left = _toPixels(left);
            _top = _toPixels(top);
            _right = _toPixels(right);
            _bottom = _toPixels(bottom);
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(_activity);
            button._drawable = _drawable;
            button._paint.setColor(_color);
            // Width and height are both _size, so the view is square, as onDraw expects.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_size, _size, _gravity);
            params.setMargins(_left, _top, _right, _bottom);
            button.setLayoutParams(params);
            return button;
        }

        private int _toPixels(int dp) {
            // Rounds to the nearest pixel: 56 dp at density 2.625 is exactly 147 px, and 3 dp at
            // 1.5 is 4.5, which gives 5.
            return Math.round(dp * _density);
        }
    }
}
