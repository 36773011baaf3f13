/*
 * Hosts one register or password-reset fragment, chosen by the int extra "fragment" in the launch
 * intent. onCreate picks it only on a fresh start, because after recreation the fragment manager
 * restores the fragments it already holds. switchFragment adds the chosen fragment to
 * fragment_container_view with slide and fade animations. When asked, it also records the fragment
 * on the back stack so Back removes it again.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.tallario.smartlock.R;
import com.tallario.smartlock.fragment.forget.ForgetByEmailFragment;
import com.tallario.smartlock.fragment.forget.ForgetByPhoneFragment;
import com.tallario.smartlock.fragment.register.RegisterByEmailFragment;
import com.tallario.smartlock.fragment.register.RegisterByPhoneFragment;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

public class MyFragmentActivity extends AppCompatActivity {
    /**
     * Extra key read by initData; a missing extra defaults to 0, which matches no case below and
     * leaves the container empty.
     */
    public static final String INTENT_KEY = "fragment";
    public static final int FRAGMENT_REGISTER_PHONE = 2;
    public static final int FRAGMENT_REGISTER_EMAIL = 3;
    public static final int FRAGMENT_FORGET_EMAIL = 4;
    public static final int FRAGMENT_FORGET_PHONE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true)
                .applyStatusBar();
        if (savedInstanceState == null) {
            initData();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            // Thrown only when the activity has no launch intent at all.
            throw new RuntimeException("参数错误");
        } else {
            int fragmentKey = intent.getIntExtra(INTENT_KEY, 0);
            switchFragment(fragmentKey);
        }
    }

    /**
     * Uses add, not replace, so a new fragment is stacked over any fragment already shown. The
     * four animations are enter, exit, pop-enter and pop-exit, in that order. With canBack the
     * entry is named by the fragment's simple class name; without it, Back cannot undo the add. An
     * unknown key returns without committing.
     */
    public void switchFragment(int fragmentKey, boolean canBack) {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        // Lets the manager reorder and merge the operations in this transaction.
        beginTransaction.setReorderingAllowed(true);
        beginTransaction.setCustomAnimations(R.anim.anim_fragment_slide_in,
                R.anim.anim_fragment_fade_out, R.anim.anim_fragment_fade_in,
                R.anim.anim_fragment_slide_out);
        switch (fragmentKey) {
            case FRAGMENT_REGISTER_PHONE:
                beginTransaction.add(R.id.fragment_container_view, RegisterByPhoneFragment.class, null);
                if (canBack) {
                    beginTransaction.addToBackStack(RegisterByPhoneFragment.class.getSimpleName());
                }
                beginTransaction.commit();
                break;
            case FRAGMENT_REGISTER_EMAIL:
                beginTransaction.add(R.id.fragment_container_view, RegisterByEmailFragment.class, null);
                if (canBack) {
                    beginTransaction.addToBackStack(RegisterByEmailFragment.class.getSimpleName());
                }
                beginTransaction.commit();
                break;
            case FRAGMENT_FORGET_EMAIL:
                beginTransaction.add(R.id.fragment_container_view, ForgetByEmailFragment.class, null);
                if (canBack) {
                    beginTransaction.addToBackStack(ForgetByEmailFragment.class.getSimpleName());
                }
                beginTransaction.commit();
                break;
            case FRAGMENT_FORGET_PHONE:
                beginTransaction.add(R.id.fragment_container_view, ForgetByPhoneFragment.class, null);
                if (canBack) {
                    beginTransaction.addToBackStack(ForgetByPhoneFragment.class.getSimpleName());
                }
                beginTransaction.commit();
                break;
            default:
                break;
        }
    }

    /**
     * Used at start-up: the first fragment is not put on the back stack, so Back leaves the
     * activity.
     */
    public void switchFragment(int fragmentKey) {
        switchFragment(fragmentKey, false);
    }
}
