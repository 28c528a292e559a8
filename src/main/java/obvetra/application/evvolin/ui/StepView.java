package obvetra.application.evvolin.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The step indicator of the sign-up screens. UserProfileFragment keeps a field of this type but
 * neither shows nor sets one, so the view draws nothing of its own.
 */
public class StepView extends View {

    public StepView(Context context) {
        super(context);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
