/*
 * Subclasses supply getValue and getValueArgs. onCreate calls getValueArgs once with the arguments
 * and again with any saved state, so a subclass must accept both bundles and let the later call
 * overwrite the earlier one. valueChanged forwards to the activity only when it implements Host.
 */
package com.fenrovan.spot.fragments.details;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenrovan.spot.models.DetailDefinition;

/**
 * UI for one detail of a report. Its definition travels in the arguments; its value is read from
 * the arguments on create and from the saved state on restore, before onCreateView. Each new value
 * goes to the hosting activity.
 */
public abstract class DetailFragment extends Fragment {
    /**
     * Bundle key for the serialized DetailDefinition; the keys for the value itself are left to
     * subclasses.
     */
    public static final String DEFINITION = "definition";

    /**
     * Implemented by the activity that hosts detail fragments.
     */
    public interface Host {
        void detailValueChanged(DetailFragment detail, Object value);
    }

    protected void putDefinitionArgs(DetailDefinition definition) {
        Bundle args = new Bundle();
        args.putSerializable(DEFINITION, definition);
        setArguments(args);
    }

    public abstract Object getValue();

    protected abstract void getValueArgs(Bundle args);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getValueArgs(getArguments());
        }
        // Runs after the arguments, so a saved value replaces the initial one.
        if (savedInstanceState != null) {
            getValueArgs(savedInstanceState);
        }
    }

    protected void valueChanged(Object value) {
        // getActivity is null while detached, so the instanceof check also drops changes made
        // then.
        if (getActivity() instanceof Host) {
            ((Host) getActivity()).detailValueChanged(this, value);
        }
    }
}
