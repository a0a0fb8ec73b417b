/*
 * Declares pause and resume callbacks for fragments; implementers decide what each does.
 */
package com.sellador.android.fragments;

public interface FragmentLifeCycle {
    void onPauseFragment();
    void onResumeFragment();
}
