/* Stand-in for MPAndroidChart (v3.0.x API), written for this project from the app's callers. */
package com.github.mikephil.charting.animation;

/** Easing names accepted by Chart.animateX; this stand-in draws without animation. */
public class Easing {
    public enum EasingOption {
        EaseInOutQuad
    }
}
