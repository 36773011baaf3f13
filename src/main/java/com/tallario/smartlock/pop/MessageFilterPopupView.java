/*
 * Shows a popup containing a RecyclerView, filled by an adapter supplied from outside, with the
 * layout taken from getImplLayoutId.
 */
package com.tallario.smartlock.pop;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.lxj.xpopup.impl.PartShadowPopupView;
import com.tallario.smartlock.R;

public class MessageFilterPopupView extends PartShadowPopupView {

    private RecyclerView rv;
    private RecyclerView.Adapter adapter;

    public MessageFilterPopupView(Context context, RecyclerView.Adapter adapter) {
        super(context);
        this.adapter=adapter;
    }


    @Override
    protected void onCreate() {
        super.onCreate();
        // The adapter given to the constructor is attached only once the layout exists.
        rv=findViewById(R.id.rv);
        rv.setAdapter(adapter);
    }

    /**
     * Works only after onCreate has run, since rv is assigned there; if called earlier, rv is
     * still null and this throws a NullPointerException.
     */
    public void setAdapter(RecyclerView.Adapter adapter){
        this.adapter=adapter;
        rv.setAdapter(adapter);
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
        return R.layout.pop_message_filter_rv;
    }

    public interface DatePopWindows{
        public void onDateSelect(int index);
    }

}
