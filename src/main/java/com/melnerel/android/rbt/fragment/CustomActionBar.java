/*
 * Base fragment for an action bar whose subclasses create the view and register clickable views
 * with addAction. After the view is created, one shared click listener is attached to all
 * registered views, and each click is sent on as an action id equal to the view's id.
 * fireActionEvent turns an event code into a call on the single ActionListener, dropping events
 * when no listener is set. Views have to be registered before onViewCreated runs, which in
 * practice means inside onCreateView.
 */
package com.melnerel.android.rbt.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomActionBar extends Fragment {
    /**
     * Event codes for fireActionEvent, each mapped to one ActionListener method; any other code is
     * ignored.
     */
    protected static final int ACTION_EVENT_CLICK = 0;
    protected static final int ACTION_EVENT_ANIMATION_STARTED = 1;
    protected static final int ACTION_EVENT_ANIMATION_ENDED = 2;
    protected static final int ACTION_EVENT_EXTENDED_ACTION = 3;

    private List<View> actionViews = new ArrayList<>();
    private ActionListener listener = null;
    /**
     * Bundle passed to the listener only with extended-action events; it stays null until
     * setActionExtra is called.
     */
    private Bundle actionExtra = null;

    @Override
    public abstract View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views added after this point get no click listener.
        attachActionClickListeners();
    }

    protected void addAction(View v) {
        actionViews.add(v);
    }

    /**
     * Returns the list itself, so changes made by callers affect later listener attachment.
     */
    protected List<View> getActions() {
        return actionViews;
    }

    private void attachActionClickListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fireActionEvent(view.getId(), ACTION_EVENT_CLICK);
            }
        };

        for (View action: actionViews) {
            action.setOnClickListener(listener);
        }
    }

    protected void setActionExtra(Bundle actionExtra) {
        this.actionExtra = actionExtra;
    }

    protected void fireActionEvent(int actionId, int actionEvent) {
        if (listener != null) {
            switch (actionEvent) {
                case ACTION_EVENT_CLICK:
                    listener.onActionClick(actionId);
                    break;

                case ACTION_EVENT_ANIMATION_STARTED:
                    listener.onAnimationStarted(actionId);
                    break;

                case ACTION_EVENT_ANIMATION_ENDED:
                    listener.onAnimationEnded(actionId);
                    break;

                case ACTION_EVENT_EXTENDED_ACTION:
                    listener.onExtendedAction(actionId, actionExtra);
                    break;
            }

        }
    }

    /**
     * Replaces any earlier listener; passing null makes fireActionEvent drop all events.
     */
    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onActionClick(int actionId);

        void onAnimationStarted(int actionId);

        void onAnimationEnded(int actionId);

        void onExtendedAction(int actionId, Bundle actionExtra);
    }
}
