package obvetra.application.evvolin.widget;

/**
 * The 3 x 1 widget. Its provider XML gives initialLayout widget_layout_3x1, which EvvoLinWidget
 * renders by; a class of its own lets the launcher list the size and the alarm chain run per size.
 */
public class EvvoLinWidget_3x1 extends EvvoLinWidget {
}
