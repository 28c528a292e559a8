package obvetra.application.evvolin.widget;

/**
 * The 4 x 2 widget. Its provider XML gives initialLayout widget_layout_4x2, which EvvoLinWidget
 * renders by; a class of its own lets the launcher list the size and the alarm chain run per size.
 */
public class EvvoLinWidget_4x2 extends EvvoLinWidget {
}
