/*
 * Lets the user choose which permission keys a share grants, from a fixed list of four, starting
 * from the keys passed in the "permission" extra. The list adapter draws each key with a localized
 * label and a checkbox; each checkbox's state is read from, and written back to, the shared
 * permissions list. Tapping the label toggles the checkbox. The first key keeps the state it
 * arrived with and cannot be changed. On save, duplicates are removed and the list is returned as
 * the "permission" result extra.
 */
package com.tallario.smartlock.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tallario.smartlock.R;
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX;
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SharePermissionsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle  , tvSave;
    private Button btnBack ;
    /**
     * Fixed order of the keys the adapter shows; row index i maps to allPermissions.get(i).
     */
    private List<String> allPermissions = new ArrayList<>();
    /**
     * Keys currently selected; initView replaces this list with the intent extra, and the checkbox
     * listeners change it.
     */
    private List<String> permissions = new ArrayList<>();
    private RightsAdapter adapter;
    private ListView lvRights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_permissions);
        UltimateBarX.with(this)
                .config(BarConfig.Companion.newInstance().color(Color.WHITE))
                .light(true).applyStatusBar();
        initView();
        initEvent();
    }

    private void initView() {
        this.permissions = getIntent().getStringArrayListExtra("permission");
        // Fills the key list before the adapter is attached, since getCount reads its size.
        initRights();
        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvSave = (TextView)findViewById(R.id.tv_confirm);
        btnBack = (Button)findViewById(R.id.btn_back);
        lvRights = (ListView)findViewById(R.id.lv_rights);
        tvSave.setText(R.string.ModifyDevNameLanguage5);
        tvTitle.setText(R.string.ShareSettingViewLanguage4);
        adapter = new RightsAdapter();
        lvRights.setAdapter(adapter);
    }

    private void initEvent() {
        btnBack.setOnClickListener(this);
        tvSave.setOnClickListener(this);
    }

    private void initRights() {
        allPermissions.clear();
        allPermissions.add("See_video");
        allPermissions.add("Replay_theater");
        allPermissions.add("Video_intercom");
        allPermissions.add("Alarm_push");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.tv_confirm:
                Intent intent = new Intent();
                // Duplicates are removed before the list is put into the result, so the caller
                // receives each key once.
                removeDuplicates();
                intent.putExtra("permission",(Serializable) permissions);
                this.setResult(RESULT_OK,intent);
                this.finish();
                break;
        }
    }

    /**
     * Keeps the first occurrence of each key, in the original order, by scanning the kept list for
     * every entry. For example, [See_video, Alarm_push, See_video] becomes [See_video,
     * Alarm_push]. The kept list is seeded with element 0, so the list must not be empty; the loop
     * still starts at 0, and that entry matches itself and is skipped.
     */
    private void removeDuplicates() {
        List newUsers = new ArrayList<>();
        newUsers.add(permissions.get(0));
        for(int i = 0 ; i < permissions.size() ; i++) {
            int j = 0 ;
            while (j < newUsers.size()) {
                if(newUsers.get(j).equals(permissions.get(i))) {
                    break;
                }
                j++;
            }
            // j reaches the end of the kept list only when no kept entry matched.
            if(j == newUsers.size()) {
                newUsers.add(permissions.get(i));
            }
        }
        // The contents are replaced in place, so the same list object goes into the result intent.
        permissions.clear();
        permissions.addAll(newUsers);
    }

    private class RightsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return allPermissions.size();
        }

        @Override
        public Object getItem(int i) {
            return allPermissions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A fresh holder is made on each call but is replaced by the stored tag when a row is
            // recycled.
            ViewHolder holder = new ViewHolder();
            if(view == null) {
                view = LayoutInflater.from(SharePermissionsActivity.this).inflate(R.layout.item_activity_share_rights_rights,null,false);
                holder.cbPermissions = (CheckBox) view.findViewById(R.id.cb_permission);
                holder.tvPermissions = (TextView) view.findViewById(R.id.tv_permission);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String permissionDes = "";
            // Maps each key to its localized label; a key outside these four would leave the label
            // blank.
            switch (allPermissions.get(i)) {
                case "See_video":
                    permissionDes = SharePermissionsActivity.this.getString(R.string.See_video);
                    break;
                case "Replay_theater":
                    permissionDes = SharePermissionsActivity.this.getString(R.string.Replay_theater);
                    break;
                case "Video_intercom":
                    permissionDes = SharePermissionsActivity.this.getString(R.string.Video_intercom);
                    break;
                case "Alarm_push":
                    permissionDes = SharePermissionsActivity.this.getString(R.string.Alarm_push);
                    break;
            }
            holder.tvPermissions.setText(permissionDes);
            // The checkbox's tag carries the row index that its listener reads; the label's tag
            // carries the checkbox, so a tap on the label can toggle it.
            holder.cbPermissions.setTag(i);//设置标签
            holder.tvPermissions.setTag(holder.cbPermissions);//设置标签
            // The checked state is a substring test on the list's string form: "[See_video,
            // Alarm_push]" contains "Alarm_push", so that row shows checked.
            boolean checkedTemp = SharePermissionsActivity.this.permissions.toString().contains(SharePermissionsActivity.this.allPermissions.get(i));
            // Row 0 (See_video) is disabled and dimmed, so its state stays as received; the other
            // rows are re-enabled explicitly because their views may have been recycled from row
            // 0.
            if(i == 0){
                holder.cbPermissions.setEnabled(false);
                holder.tvPermissions.setEnabled(false);
                holder.cbPermissions.getBackground().setAlpha(155);
            } else {
                holder.cbPermissions.setEnabled(true);
                holder.tvPermissions.setEnabled(true);
                holder.cbPermissions.getBackground().setAlpha(255);
            }
            // On a recycled row, the previous row's listener is detached first so that setting the
            // initial state does not add or remove this row's key.
            holder.cbPermissions.setOnCheckedChangeListener(null);
            holder.cbPermissions.setChecked(checkedTemp);
            holder.cbPermissions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The row index comes from the tag that getView set on this checkbox.
                    int m = (int) compoundButton.getTag();
                    if(b) {
                        // Checking appends the key and unchecking removes one occurrence of it;
                        // any duplicates that reach the list are dropped on save.
                        SharePermissionsActivity.this.permissions.add(SharePermissionsActivity.this.allPermissions.get(m));
                    } else {
                        SharePermissionsActivity.this.permissions.remove(SharePermissionsActivity.this.allPermissions.get(m));
                    }
                }
            });
            holder.tvPermissions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setChecked fires the checkbox's listener, so a tap on the label updates
                    // permissions the same way a direct tap does.
                    CheckBox checkBox = (CheckBox) view.getTag();
                    boolean b = checkBox.isChecked();
                    if(b) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                }
            });

            return view;
        }

        private class ViewHolder {
            private CheckBox cbPermissions;
            private TextView tvPermissions ;
        }
    }
}
