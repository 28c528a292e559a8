/*
 * Inflates a two-button step in the ProfileActivity flow and passes the answer to the host
 * activity as a fragment id, keeping no state of its own. Yes leads to FRAGMENT_CREATE_BABY and No
 * leads to FRAGMENT_CREATE_BEFORE_BABY. Both go through mCallerActivity.fragmentReplace with true
 * as the second argument.
 */
package obvetra.application.evvolin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;

/**
 * Step of creating a baby: asks whether the baby was born, then opens the form for a born baby or
 * the one for a baby on the way.
 */
public class WasBornCheckFragment extends ProfileFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's returned view is not used; this fragment returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_was_born_check, container, false);
        setupToolbar(view);
        setToolbarSetting();
        // This step shows no options menu.
        setHasOptionsMenu(false);

        view.findViewById(R.id.btYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BABY, true);
            }
        });
        view.findViewById(R.id.btNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BEFORE_BABY, true);
            }
        });
        return view;
    }

    @Override
    protected void setToolbarSetting() {
        super.setToolbarSetting();
        // Runs after the parent's toolbar setup, so this title is applied on top of it.
        setToolbarTitle(getString(R.string.tr_signUp_babyData_title));
    }
}
