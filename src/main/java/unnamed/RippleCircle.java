/*
 * Holds a ripple radius for an animator; setRadius stores it and redraws the view, while
 * setCurrentRadius only stores it.
 */
package unnamed;

import android.view.View;

/**
 * Радиус круга-"ряби", который анимирует ObjectAnimator (свойство "radius") и рисует view.
 */
public class RippleCircle {

    private final View view;
    private int currentRadius;

    public RippleCircle(View view) {
        this.view = view;
    }

    public int getCurrentRadius() {
        return currentRadius;
    }

    public void setCurrentRadius(int currentRadius) {
        this.currentRadius = currentRadius;
    }

    public void setRadius(int radius) {
        setCurrentRadius(radius);
        view.invalidate();
    }
}
