/*
 * Shows the time zones listed in an XML resource and returns the one tapped to the caller.
 * initView creates the adapter, initData fills timeZones from the resource and refreshes the
 * adapter, and a tap sends back a java.util.TimeZone under the "TimeZone" extra with RESULT_OK
 * before closing.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.tallario.smartlock.model.TimeZoneVo;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimezoneListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private TextView tvTitle;
    private ListView lvTimezone;
    private TimezoneAdapter adapter;
    // TAG : Used To Debug
    private String TAG = "TimezoneListActivity>>";
    // Store All TimeZone Models
    private List<TimeZoneVo> timeZones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timezone_list);
        UltimateBarX.with(this).config(BarConfig.Companion.newInstance().color(Color.WHITE)).light(true).applyStatusBar();
        // initView must run before initData, which notifies the adapter that initView creates.
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        lvTimezone.setOnItemClickListener(this);
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title);
        lvTimezone = findViewById(R.id.lv_timezone);
        adapter = new TimezoneAdapter();
        lvTimezone.setAdapter(adapter);
        tvTitle.setText(R.string.SetgingViewLanguage34);
    }

    // Parse the timezones XML resource into TimeZoneVo entries with their raw offsets
    private void initData() {
        // Cleared first so a second call does not duplicate entries.
        timeZones.clear();
        XmlResourceParser parser = getResources().getXml(R.xml.timezones);
        try {
            // Walks every pull-parser event; only timezone start tags with at least two attributes
            // become entries, and the first two attributes are read by position as the id and the
            // display name, so their order in the XML matters.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("timezone".equals(parser.getName())) {
                        if (parser.getAttributeCount() >= 2) {
                            String timeZoneId = parser.getAttributeValue(0);
                            String name = parser.getAttributeValue(1);
                            // Raw offset in milliseconds, without daylight saving; an id Java does
                            // not know resolves to GMT, giving 0.
                            int offset = TimeZone.getTimeZone(timeZoneId).getRawOffset();
                            TimeZoneVo bean = new TimeZoneVo(timeZoneId, name, offset);

                            timeZones.add(bean);
                        }
                    }
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Takes a View so it can be bound as a click handler; it closes without setting a result, so
     * the caller receives RESULT_CANCELED.
     */
    public void onBack(View view) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent();
        // The zone is rebuilt from the stored id and passed as a Serializable extra; position i
        // indexes timeZones directly, matching getItemId.
        intent.putExtra("TimeZone", TimeZone.getTimeZone(timeZones.get(i).getTimZoneId()));
        setResult(RESULT_OK, intent);
        finish();
    }

    private class TimezoneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return timeZones.size();
        }

        @Override
        public Object getItem(int i) {
            return timeZones.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled through the view tag holding the ViewHolder; each row shows the
            // entry's name and its getTimeZone text.
            ViewHolder holder = new ViewHolder();
            if (view == null) {
                view = View.inflate(TimezoneListActivity.this,R.layout.item_activity_timezone_list_timezone,null);
                holder.tvDisplayNmae = view.findViewById(R.id.tv_display_name);
                holder.tvTimezone = view.findViewById(R.id.tv_timezone);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String displayName = timeZones.get(i).getName();
            String timezone = timeZones.get(i).getTimeZone();
            holder.tvDisplayNmae.setText(displayName);
            holder.tvTimezone.setText(timezone);
            return view;
        }

        private class ViewHolder {
            private TextView tvDisplayNmae;
            private TextView tvTimezone;
        }
    }

}
