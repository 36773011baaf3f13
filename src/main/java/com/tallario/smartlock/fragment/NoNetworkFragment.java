/*
 * Shows the fragment_no_network layout; it holds no state and handles no events.
 */
package com.tallario.smartlock.fragment;

import androidx.fragment.app.Fragment;

import com.tallario.smartlock.R;

/**
 * 无网络
 */
public class NoNetworkFragment extends Fragment {
    public NoNetworkFragment() {
        super(R.layout.fragment_no_network);
    }
}
