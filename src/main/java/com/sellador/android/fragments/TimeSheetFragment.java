/*
 * An empty BaseFragment subclass that declares no members of its own.
 */
package com.sellador.android.fragments;

public class TimeSheetFragment extends BaseFragment {
}
