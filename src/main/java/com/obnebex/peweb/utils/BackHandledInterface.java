/*
 * Contract through which a fragment passes itself, as a BaseFragment, to whatever implements this
 * interface.
 */
package com.obnebex.peweb.utils;

import com.obnebex.peweb.base.BaseFragment;

public interface BackHandledInterface {
    void setSelectedFragment(BaseFragment selectedFragment);
}
