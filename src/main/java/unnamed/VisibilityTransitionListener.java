/*
 * Transition callback that, when the transition ends, hides one view with GONE and makes each
 * listed view VISIBLE; pause, resume and cancel do nothing.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public final class VisibilityTransitionListener implements TransitionCallback {
    public final View hiddenView;
    public final ArrayList shownViews;

    public VisibilityTransitionListener(View hiddenView, ArrayList shownViews) {
        this.hiddenView = hiddenView;
        this.shownViews = shownViews;
    }

    @Override
    public final void onStart(ViewTransition transition) {
        // Removing before adding keeps the listener registered on the transition at most once.
        transition.removeCallback(this);
        transition.addCallback(this);
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onEnd(ViewTransition transition) {
        // Unregisters before changing visibility, so later runs of the same transition do not call
        // this listener.
        transition.removeCallback(this);
        this.hiddenView.setVisibility(View.GONE);
        ArrayList views = this.shownViews;
        int size = views.size();
        for (int i = 0; i < size; i++) {
            ((View) views.get(i)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onResume() {
    }
}
