package obvetra.application.evvolin.widget;

/**
 * The 2 x 2 widget. Its provider XML gives initialLayout widget_layout_2x2, which EvvoLinWidget
 * renders by; a class of its own lets the launcher list the size and the alarm chain run per size.
 */
public class EvvoLinWidget_2x2 extends EvvoLinWidget {
}
