/*
 * Hosts two child fragments in one container and switches between them with a two-tab strip, where
 * tab 0 shows the server message fragment and tab 1 the local album fragment. The child instances
 * are looked up by tag in the child FragmentManager, so fragments restored after recreation are
 * reused rather than added again. A broadcast can force the view back to tab 0 and the server
 * fragment. Visibility hints received by this fragment are passed on to whichever children
 * implement the nested listener interface.
 */
package com.tallario.smartlock.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.tallario.smartlock.R;

/**
 * 消息部分Fragment
 */
public class MessageFragment extends BackHandlerFragment {
    private String TAG = "MessageFragment>>";
    private TabLayout tlType;
    /**
     * String resource ids for the tab labels. The index is the tab position, so entry 0 labels the
     * tab that shows serverFm and entry 1 the tab that shows localFm.
     */
    private final int[] titles = {R.string.MessageViewLanguage1, R.string.LocalVideoViewLanguage1};

    private FragmentManager fm;
    /**
     * Both are set in initView and used by the tab listener, the receiver and setUserVisibleHint.
     * Until initView runs they are null.
     */
    private Fragment localFm, serverFm;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        // Registered on the hosting activity each time the view is created, and unregistered from
        // the same activity in onDestroy.
        getActivity().registerReceiver(mReceiver, getFilter());
        initView(v);
        return v;
    }


    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tallario.smartlock.api.ACTION_NEED_CHANGE_PAGE");
        return filter;
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.tallario.smartlock.api.ACTION_NEED_CHANGE_PAGE")) {
                // Selecting tab 0 fires onTabSelected only when tab 0 is not already selected, and
                // reselecting does nothing. The transaction below therefore shows the server
                // fragment in every case.
                if (tlType.getTabAt(0) != null) {
                    tlType.getTabAt(0).select();
                }
                // commitAllowingStateLoss lets a broadcast that arrives after the activity has
                // saved its state still apply without throwing.
                fm.beginTransaction().show(serverFm).hide(localFm).commitAllowingStateLoss();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    private void initView(View v) {
        tlType = (TabLayout) v.findViewById(R.id.tl_type);

        // Tabs are created first and labelled in a second pass. The tab count follows
        // titles.length, so getTabAt(i) below is in range.
        for (int i = 0; i < titles.length; i++) {
            tlType.addTab(tlType.newTab());
        }
        for (int i = 0; i < titles.length; i++) {
            tlType.getTabAt(i).setText(titles[i]);
        }
        // Tab 0 is selected before the listener is attached and before fm and the children exist,
        // so this selection runs no transaction.
        if (tlType.getTabAt(0) != null) {
            tlType.getTabAt(0).select();
        }
        tlType.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 maps to serverFm; any other position maps to localFm.
                if (tab.getPosition() == 0) {
                    fm.beginTransaction().show(serverFm).hide(localFm).commitAllowingStateLoss();
                } else {
                    fm.beginTransaction().hide(serverFm).show(localFm).commit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Returns the fragments already registered under the tags "localFm" and "serverFm" if
        // present, otherwise new instances.
        localFm = getLocalAlbumFragmentByTag(this);
        serverFm = getServerMessageFragmentByTag(this);

        fm = getChildFragmentManager();
        // A restored fragment still carries its tag, while a new instance has none. Only new
        // instances are added, so a recreated view gets no duplicate children in the lt_message
        // container.
        if (TextUtils.isEmpty(serverFm.getTag())) {
            fm.beginTransaction().add(R.id.lt_message, serverFm, "serverFm").commit();
        }
        if (TextUtils.isEmpty(localFm.getTag())) {
            fm.beginTransaction().add(R.id.lt_message, localFm, "localFm").commit();
        }
        // The initial state matches the tab selected above: server fragment visible, local
        // fragment hidden.
        fm.beginTransaction().show(serverFm).hide(localFm).commit();
    }

    //获得本地相册对象Fragment
    public static Fragment getLocalAlbumFragmentByTag(Fragment parent) {
        Fragment localAlbumFragment = parent.getChildFragmentManager().findFragmentByTag("localFm");
        if (localAlbumFragment == null) {
            localAlbumFragment = new LocalAlbumFragment();
        }
        return localAlbumFragment;
    }

    //获得云端消息对象Fragment
    public static Fragment getServerMessageFragmentByTag(Fragment parent) {
        Fragment serverMessageFragment = parent.getChildFragmentManager().findFragmentByTag("serverFm");
        if (serverMessageFragment == null) {
            serverMessageFragment = new ServerMessageFragment();
        }
        return serverMessageFragment;
    }


    /**
     * 监听Fragment可见不可见的回调，并转发给子Fragment
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // If this runs before initView, both fields are null and the instanceof checks skip
        // forwarding.
        super.setUserVisibleHint(isVisibleToUser);
        if (serverFm instanceof OnUserVisibleHintListener) {
            ((OnUserVisibleHintListener) serverFm).onUserVisibleHint(isVisibleToUser);
        }
        if (localFm instanceof OnUserVisibleHintListener) {
            ((OnUserVisibleHintListener) localFm).onUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false for every call and does no back handling of its own.
        return false;
    }


    /**
     * Implemented by child fragments that want this fragment's user-visible hint forwarded to
     * them.
     */
    public interface OnUserVisibleHintListener {
        void onUserVisibleHint(boolean visible);
    }
}
