/*
 * Abstract base for media fragments that must refetch their content when reload is called.
 */
package com.telraren.eitvplay.fragments;

public abstract class BaseMediaFragment extends BaseFragment {
    public abstract void reload();

}
