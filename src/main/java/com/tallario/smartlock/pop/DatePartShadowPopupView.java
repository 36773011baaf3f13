/*
 * Shows a popup with a horizontal strip of day labels, one per MsgGroupDateVo, above a text view
 * that holds the full date of the chosen entry. The constructor only stores the list, the starting
 * index and an optional callback. The views are looked up in onCreate, which the popup library
 * calls once the layout from getImplLayoutId is built. Tapping a day moves the highlight, rewrites
 * the date text and reports the index through DatePopWindows.
 */
package com.tallario.smartlock.pop;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.lxj.xpopup.impl.PartShadowPopupView;
import com.tallario.smartlock.App;
import com.tallario.smartlock.R;
import com.tallario.smartlock.model.MsgGroupDateVo;
import com.tallario.smartlock.utils.TimeUtils;

import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.WrapPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class DatePartShadowPopupView extends PartShadowPopupView {

    private List<MsgGroupDateVo> msgGroupDateVos;
    private int select;
    private MagicIndicator magicIndicator;
    private TextView tvDate;
    private DatePopWindows dateSelect;

    public DatePartShadowPopupView(Context context, List<MsgGroupDateVo> msgGroupDateVos, int select, DatePopWindows dateSelect) {
        super(context);
        this.msgGroupDateVos= msgGroupDateVos;
        this.select=select;
        this.dateSelect=dateSelect;
    }


    @Override
    protected void onCreate() {
        super.onCreate();
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_date);
        tvDate = findViewById(R.id.tv_date);
        magicIndicator.setBackgroundColor(Color.WHITE);
        // select must be a valid index into msgGroupDateVos; an empty list or an out-of-range
        // select throws here.
        tvDate.setText(TimeUtils.getDate(msgGroupDateVos.get(select).getTime()));
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return msgGroupDateVos.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setText(msgGroupDateVos.get(index).getDay());
                simplePagerTitleView.setNormalColor(Color.parseColor("#575757"));
                simplePagerTitleView.setSelectedColor(Color.parseColor("#FFFFFF"));
                simplePagerTitleView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No ViewPager is attached, so the indicator is driven by hand: it scrolls
                        // to the tapped index at zero offset, selects it, then reports scroll
                        // state 0 (idle) so the highlight settles there.
                        magicIndicator.onPageScrolled(index,0,0);
                        magicIndicator.onPageSelected(index);
                        magicIndicator.onPageScrollStateChanged(0);
                        tvDate.setText(TimeUtils.getDate(msgGroupDateVos.get(index).getTime()));
                        // The callback is optional; without one, the popup only updates itself.
                        if (dateSelect!=null){
                            dateSelect.onDateSelect(index);
                        }
                    }
                });
                // Each label gets one seventh of the screen width, so seven days fit across. On a
                // 1080-pixel screen, integer division gives 154 pixels each.
                simplePagerTitleView.setWidth(UIUtil.getScreenWidth(App.getInstance())/7);
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                final WrapPagerIndicator indicator = new WrapPagerIndicator(context);
                indicator.setFillColor(Color.parseColor("#01CAC3"));
                float height=indicator.getHeight();
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Highlights the starting entry so the strip matches the date text set above.
        magicIndicator.onPageSelected(select);

    }

    @Override
    protected void onShow() {
        super.onShow();

    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
    }


    @Override
    protected int getImplLayoutId() {
        return R.layout.pop_message_date_list;
    }

    /**
     * Receives the position in msgGroupDateVos of the day the user tapped.
     */
    public interface DatePopWindows{
        public void onDateSelect(int index);
    }

}
