/*
 * Makes a ViewGroup of ToggleButtons act as a single-choice tag selector. Each button carries a
 * tag id as its view tag. checkedListener keeps only the selected button checked, records its id
 * in currentTag and reports each change of selection to the listener.
 */
package obvetra.application.evvolin.ui.thread;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.ui.ToggleButton;

public class TagButtonManager {
    ViewGroup mRootView;
    String currentTag;
    OnTagButtonCheckChanged listener;
    Context context;

    private ToggleButton.OnCheckedChangeListener checkedListener = new ToggleButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(ToggleButton view, boolean isChecked) {
            String tag = (String) view.getTag();
            // Unchecking the selected button re-checks it, so a selection cannot be cleared by
            // tapping. While currentTag is still null this test is false, and the tap becomes a
            // new selection.
            if(tag.equals(currentTag)) {
                if(!isChecked) {
                    view.setChecked(true, false);
                }
            }else {
                currentTag = tag;
                int childCount = mRootView.getChildCount();
                for(int i=0;i<childCount;i++) {
                    View childView = mRootView.getChildAt(i);
                    // Every child is cast to ToggleButton, so the root view must hold nothing
                    // else.
                    ToggleButton childToggleButton = (ToggleButton) childView;
                    String childTag = (String) childToggleButton.getTag();
                    if(!currentTag.equals(childTag)) {
                        childToggleButton.setChecked(false, false);
                    }
                }
                // The listener hears only real changes of selection, not re-taps of the current
                // tag.
                if(listener!=null) {
                    listener.onChanged(view, currentTag);
                }
            }
        }
    };

    public TagButtonManager(ViewGroup view, OnTagButtonCheckChanged onTagButtonCheckChangedListener) {
        mRootView = view;
        context= mRootView.getContext();
        listener = onTagButtonCheckChangedListener;
        currentTag = null;
    }

    public void addTagButton(Tag tag, boolean isSelectedButton) {
        ToggleButton btChild = new ToggleButton(new ContextThemeWrapper(context, R.style.tag_radio_button),null,R.style.tag_radio_button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)Util.dpToPx(context, 5), 0,(int)Util.dpToPx(context, 5), 0);
        btChild.setLayoutParams(params);
        btChild.setText(context.getString(R.string.format_string_and_bracket_string_with_space,tag.getName(), String.valueOf(tag.getThread_count())));
        btChild.setTag(tag.get_id());
        // The view id comes from the tag id's hashCode, so equal tag ids give equal view ids.
        btChild.setId(tag.get_id().hashCode());
        // The initial check happens before checkedListener is attached, so preselecting a button
        // does not call onChanged.
        if(isSelectedButton) {
            btChild.setChecked(true);
            currentTag = tag.get_id();
        }

        btChild.setOnCheckedChangeListener(checkedListener);
        mRootView.addView(btChild);
    }

    /**
     * Only the buttons are removed; currentTag keeps its last value.
     */
    public void removeAllViews() {
        mRootView.removeAllViews();
    }

    public interface OnTagButtonCheckChanged{
        void onChanged(View v, String tag);
    }
}
