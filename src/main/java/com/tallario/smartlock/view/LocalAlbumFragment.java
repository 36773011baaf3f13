/*
 * Shows the media files of a local folder in a three-column grid grouped by date, reading 20 rows
 * per page from a local database. A refresh (page 0) runs on a worker thread: it lists the folder,
 * deletes entries that are not media, saves the rest to the database, then reads the first page.
 * Later pages start when the footer of the last section is bound. The worker's results are merged
 * into mediaGroupVos on the main thread, and a handler message then clears the loading flag and
 * redraws the adapter. Loading waits until both this fragment and its parent are visible.
 */
package com.tallario.smartlock.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.tallario.smartlock.R;
import com.tallario.smartlock.db.LocalAlbumDateBase;
import com.tallario.smartlock.model.Local;
import com.tallario.smartlock.model.MediaGroupVo;
import com.tallario.smartlock.model.MediaVo;
import com.tallario.smartlock.widget.stickyheaderlayout.SectionedRecyclerViewAdapter;
import com.tallario.smartlock.widget.stickyheaderlayout.SectionedSpanSizeLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * @数据库中取相册
 */
public class LocalAlbumFragment extends Fragment implements MessageFragment.OnUserVisibleHintListener {
    private String TAG = "LocalAlbumFragment>>";
    private RecyclerView rv;
    private LocalAlbumAdapter localAlbumAdapter;
    private SwipeRefreshLayout srl;
    /**
     * Sections the adapter draws, read only on the main thread; a first page replaces the list
     * object, later pages append to it or merge into it.
     */
    private ArrayList<MediaGroupVo> mediaGroupVos = new ArrayList<>();//拉取到的分组
    /**
     * Set back to true at the start of each page-0 load and set false once a page comes back short
     * or empty; the footer reads it to show either the loading row or the no-more row.
     */
    private boolean canLoad = true;//是否可以加载
    /**
     * Zero-based page index passed to getList with a page size of 20; refreshData resets it and
     * each footer-driven load increments it.
     */
    private int page = 0;//当前页数
    /**
     * True from the start of a load until the handler receives TAG_ON_LOAD_OVER, so a footer bind
     * in that window starts no second load.
     */
    private boolean loading = false;//加载中
    private LocalAlbumDateBase localAlbumDateBase;
    /**
     * Folder entry count after the last sync, kept in step by deletes; loadInfo compares it with a
     * fresh listing to detect outside changes.
     */
    private int localSize = 0;//本地文件个数
    private final int TAG_ON_LOAD_OVER = 1;//加载完毕
    /**
     * Bound to the main looper, so the callback and posted runnables run on the UI thread, where
     * views and the adapter can be touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            if (message.what == TAG_ON_LOAD_OVER) {
                loading = false;
                srl.setRefreshing(false);
                if (null!=localAlbumAdapter){
                    // After a first-page load, section indexes point at new groups, so the
                    // collapsed flags keyed by those indexes are dropped; when paging, existing
                    // sections keep their indexes.
                    if (page==0){
                        localAlbumAdapter.clearBooleanMap();;
                    }
                    localAlbumAdapter.notifyDataSetChanged();
                }
            }
            // Returning false lets the Handler's own handleMessage run as well; it has no override
            // here.
            return false;
        }
    });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_album, container, false);
        initView(view);
        // The parent's hint may have come before this view existed (MessageFragment opened first).
        onUserVisibleHint(getParentFragment().getUserVisibleHint());
        return view;
    }

    private void initView(View view) {
        // A new database helper is made each time the view is created and used later from the
        // worker thread.
        localAlbumDateBase = new LocalAlbumDateBase(getContext());
        rv = (RecyclerView) view.findViewById(R.id.rv);
        srl = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        srl.setOnRefreshListener(() -> {
            // Without storage permission the spinner is stopped and the system prompt is shown
            // instead of loading; request code 0 identifies the request.
            if (ContextCompat.checkSelfPermission(
                    getContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
                srl.setRefreshing(false);
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0
                );
                return;
            }
            refreshData();
        });
        localAlbumAdapter = new LocalAlbumAdapter(getContext());
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        // The span lookup asks the sectioned adapter for each position's span, so headers and
        // footers can take a different width from the three-column children.
        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(localAlbumAdapter, layoutManager));
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(null); //去除动画
        rv.setAdapter(localAlbumAdapter);
    }

    /**
     * Restarting at page 0 also makes the worker resync the folder and re-enable paging.
     */
    private void refreshData() {
        page = 0;
        getLocalMedia();
    }

    /**
     * @获取本地相册
     */
    private void getLocalMedia() {
        // Only a first-page load shows the pull spinner; later pages show the footer's loading row
        // instead.
        if (page == 0) {
            srl.setRefreshing(true);
        }
        // Checked here too because loadInfo and the footer call this path without going through
        // the refresh listener.
        if (ContextCompat.checkSelfPermission(
                getContext(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            srl.setRefreshing(false);
        } else {
            loading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // page is read again on the worker thread, so it decides whether this run
                    // syncs the folder.
                    if (page == 0) {
                        //首刷时允许继续加载
                        canLoad = true;
                        //同步缓存中的local_files到数据库
                        File[] files = new File(MediaVo.folder()).listFiles();
                        List<Local> saveFiles = new ArrayList<>();
                        if (files != null) {
                            // The count of entries that stay in the folder: each deleted one is
                            // taken off. loadInfo compares a fresh listing against it to decide
                            // whether to reload.
                            localSize = files.length;
                            for (File file : files) {
                                if (MediaVo.isMediaFile(file)) {
                                    // A media-type entry that is a directory is neither saved nor
                                    // deleted, but it still counts in localSize.
                                    if (!file.isDirectory()) {
                                        saveFiles.add(new Local(file));
                                    }
                                } else if (file.delete()) {
                                    localSize--;
                                }
                            }
                        }
                        // Runs even when saveFiles is empty, so the database sync happens on every
                        // first-page load.
                        localAlbumDateBase.save(saveFiles);
                    }
                    // The map holds the page's groups under "data" and the row count under "num";
                    // the 20 here must match the page-size check below.
                    Map<String, Object> list = localAlbumDateBase.getList(page, 20);
                    ArrayList<MediaGroupVo> data = null == list.get("data") ? new ArrayList<>() : (ArrayList<MediaGroupVo>) list.get("data");
                    int num = (int) list.get("num");
                    // A page with 20 rows may still be followed by more, while 13 rows means the
                    // database is used up; for example, 53 rows give pages of 20, 20 and 13, and
                    // paging stops after the third.
                    if (num < 20 || data.size() == 0) {
                        //加载完毕
                        canLoad = false;
                    }
                    // The groups are changed on the main thread, where the adapter reads them.
                    handler.post(() -> {
                        // page is read when the runnable runs, after any increment the footer made
                        // since the worker started.
                        if (page == 0) {
                            //首刷
                            mediaGroupVos.clear();
                            // The old list is emptied before the field is pointed at the worker's
                            // list, so the adapter sees only the new groups.
                            mediaGroupVos = data;
                        } else {
                            //加载更多
                            if (mediaGroupVos.isEmpty()) {
                                mediaGroupVos = data;
                            } else {
                                if (!data.isEmpty()) {
                                    // Pages split rows, not dates, so one date can end one page
                                    // and start the next. If the last group is dated D with 15
                                    // items and the new page starts with D and 5 items, those 5
                                    // are appended and the count grows by 5. That first new group
                                    // is then dropped so D is not shown twice.
                                    if (mediaGroupVos.get(mediaGroupVos.size() - 1).getDate()
                                            .equals(data.get(0).getDate())) {
                                        mediaGroupVos.get(mediaGroupVos.size() - 1).getMediaVos().addAll(data.get(0).getMediaVos());
                                        mediaGroupVos.get(mediaGroupVos.size() - 1).addCount(data.get(0).getCount());
                                        data.remove(0);
                                        mediaGroupVos.addAll(data);
                                    } else {
                                        mediaGroupVos.addAll(data);
                                    }
                                }
                            }
                        }
                        // Sent only after the merge, so the adapter is redrawn against the merged
                        // groups and loading is cleared at the same moment.
                        handler.sendEmptyMessage(TAG_ON_LOAD_OVER);
                    });
                }
            }).start();
        }
    }

    /**
     * Builds the header summary in full-width parentheses: picture and video counts joined by a
     * full-width comma, only one of them when the other is zero, and an empty string when both are
     * zero.
     */
    private String getInfoText(int pictureNum, int videoNum) {
        String info = "";
        if (pictureNum > 0 && videoNum > 0) {
            info = "（" + String.format(Locale.getDefault(), getString(R.string.NewLanguage117), pictureNum) + "，" + String.format(Locale.getDefault(), getString(R.string.NewLanguage118), videoNum) + "）";
        } else if (pictureNum > 0) {
            info = "（" + String.format(Locale.getDefault(), getString(R.string.NewLanguage117), pictureNum) + "）";
        } else if (videoNum > 0) {
            info = "（" + String.format(Locale.getDefault(), getString(R.string.NewLanguage118), videoNum) + "）";
        }
        return info;
    }

    class LocalAlbumAdapter extends SectionedRecyclerViewAdapter<LocalAlbumAdapter.GroupHolder, LocalAlbumAdapter.ChildHolder, RecyclerView.ViewHolder> {
        private LayoutInflater mInflater;

        /**
         * Keyed by section index; true means the section is collapsed, so its header is drawn with
         * no children.
         */
        private SparseBooleanArray mBooleanMap;//防止展开关闭闪现

        public LocalAlbumAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            mBooleanMap = new SparseBooleanArray();
        }

        public void clearBooleanMap(){
            if (null!=mBooleanMap){
                mBooleanMap.clear();
            }
        }

        @Override
        protected int getSectionCount() {
            return mediaGroupVos.size();//组别数量
        }

        @Override
        protected int getItemCountForSection(int section) {
            int count = mediaGroupVos.get(section).getMediaVos().size();
            // A collapsed section reports zero children, so the header stays visible and the grid
            // closes up beneath it.
            return  mBooleanMap.get(section) ? 0 : count;//组别中子项数量
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            // Only the last section has a footer; with no sections there is none, so paging cannot
            // start from an empty list.
            return section == mediaGroupVos.size() - 1;
        }

        @Override
        protected GroupHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            // return a custom instance of ViewHolder for the specific header
            return new GroupHolder(mInflater.inflate(R.layout.item_fragment_local_album_group, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            // return a custom instance of ViewHolder for the specific footer
            return new FootHolder(mInflater.inflate(R.layout.item_custom_listview_footer_view, parent, false));
        }

        @Override
        protected ChildHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
            //子项
            return new ChildHolder(mInflater.inflate(R.layout.item_fragment_local_album_child, parent, false));
        }

        @Override
        protected void onBindSectionHeaderViewHolder(GroupHolder holder, int section) {
            String date = mediaGroupVos.get(section).getDate();
            holder.tvGroupName.setText(date);
            holder.tvInfo.setText(getInfoText(mediaGroupVos.get(section).getPictureNum(), mediaGroupVos.get(section).getVideoNum()));
            holder.rootView.setOnClickListener(v -> {
                // section is captured at bind time; the whole adapter redraw after the toggle
                // rebinds headers, so their captured indexes stay current.
                boolean isChecked = mBooleanMap.get(section);
                mBooleanMap.put(section, !isChecked);
                notifyDataSetChanged();
            });
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
            if (holder instanceof FootHolder) {
                if (canLoad) {
                    ((FootHolder) holder).ltLoading.setVisibility(View.VISIBLE);
                    ((FootHolder) holder).ltNoMore.setVisibility(View.GONE);
                    // Binding the footer is what drives paging: the footer only exists on the last
                    // section, so scrolling it into view advances the page and loads the next 20
                    // rows. While canLoad is true, a bind of the footer with no page load running
                    // requests one more page.
                    if (!loading) {
                        page++;
                        getLocalMedia();
                    }
                } else {
                    ((FootHolder) holder).ltNoMore.setVisibility(View.VISIBLE);
                    ((FootHolder) holder).ltLoading.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onBindItemViewHolder(ChildHolder holder, int section, int position) {
            //绑定数据
            MediaVo mediaVo = mediaGroupVos.get(section).getMediaVos().get(position);
            // Glide first shows a copy at one fifth of the size, then the full image, in the
            // reused preview view.
            Glide.with(getActivity())
                    .load(mediaVo.getPath())
                    .thumbnail(0.2f)
                    .into(holder.ivPreview);
            // Set both ways because holders are recycled and would otherwise keep a previous
            // item's play icon.
            if (mediaVo.isVideo()) {
                holder.ivPlay.setVisibility(View.VISIBLE);
            } else {
                holder.ivPlay.setVisibility(View.GONE);
            }
            // section and position are captured at bind time; deleteFile and handlerPreview check
            // them against the current lists in case they have gone stale.
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteMediaDialog(section, position);
                }
            });
            // getMp4Time formats the stored length of the media for the time label.
            holder.tvTime.setText(MediaVo.getMp4Time(mediaVo.getMp4TimeLengthValue()));
            holder.clItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlerPreview(section, position);
                }
            });
        }

        class GroupHolder extends RecyclerView.ViewHolder {
            //let's define the views
            public TextView tvGroupName, tvInfo;
            public LinearLayout rootView;

            public GroupHolder(final View view) {
                super(view);
                tvGroupName = (TextView) view.findViewById(R.id.tv_date);
                tvInfo = (TextView) view.findViewById(R.id.tv_info);
                rootView = (LinearLayout) view.findViewById(R.id.rootView);
            }
        }

        class FootHolder extends RecyclerView.ViewHolder {
            //let's define the views
            public LinearLayout ltLoading, ltNoMore;

            public FootHolder(View itemView) {
                super(itemView);
                ltLoading = (LinearLayout) itemView.findViewById(R.id.lt_loading);
                ltNoMore = (LinearLayout) itemView.findViewById(R.id.lt_no_more);
            }
        }

        class ChildHolder extends RecyclerView.ViewHolder {
            //let's define the views
            private ImageView ivDelete, ivPlay, ivPreview;
            private ConstraintLayout clItem;
            private TextView tvTime;

            public ChildHolder(final View view) {
                super(view);
                ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
                ivPlay = (ImageView) view.findViewById(R.id.iv_play);
                ivPreview = (ImageView) view.findViewById(R.id.iv_preview);
                clItem = (ConstraintLayout) view.findViewById(R.id.cl_item);
                tvTime = (TextView) view.findViewById(R.id.tv_time);
            }
        }
    }

    /**
     * @删除对话框
     */
    private void showDeleteMediaDialog(int groupPosition, int p) {
        // The dimmed style is given at build time; the buttons and text come from a custom layout
        // set after show.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.StyleDimDialog).create();
        View contentView = getLayoutInflater().inflate(R.layout.dialog_tip_with_confirm_cancel, null);
        TextView tv_content = contentView.findViewById(R.id.tv_content);
        Button btn_cancel = contentView.findViewById(R.id.btn_cancel);
        Button btn_confirm = contentView.findViewById(R.id.btn_confirm);
        btn_confirm.setText(getString(R.string.ConfigViewLanguage1));
        tv_content.setText(R.string.LocalVideoViewLanguage7);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteFile(groupPosition, p);
                dialog.cancel();
            }
        });
        dialog.show();
        // AlertDialog sets up its own content when first shown, so the custom layout is set after
        // show() to replace it.
        dialog.setContentView(contentView);
    }

    private void deleteFile(int groupPosition, int p) {
        // Rejects indexes that no longer exist, for example when a reload ran while the dialog was
        // open.
        if (groupPosition < 0 || groupPosition >= mediaGroupVos.size()) {
            return;
        }
        ArrayList<MediaVo> mediaVos = mediaGroupVos.get(groupPosition).getMediaVos();
        if (p < 0 || p >= mediaVos.size()) {
            return;
        }
        MediaVo mediaVo = mediaVos.get(p);
        File file = new File(mediaVo.getPath());
        // The file is deleted only if it exists, but the list entry is removed and localSize
        // decreased either way.
        if (file.exists()) {
            file.delete();
        }
        localSize--;
        // removeItem is expected to update the group's own counters; the full redraw then
        // refreshes the header summary and item positions.
        mediaGroupVos.get(groupPosition).removeItem(p);
        localAlbumAdapter.notifyDataSetChanged();
    }

    /**
     * @点击预览
     */
    private void handlerPreview(int groupPosition, int p) {
        if (groupPosition < 0 || groupPosition >= mediaGroupVos.size()) {
            return;
        }
        ArrayList<MediaVo> mediaVos = mediaGroupVos.get(groupPosition).getMediaVos();
        if (p < 0 || p >= mediaVos.size()) {
            return;
        }
        MediaVo mediaVo = mediaVos.get(p);
        // Only paths ending in ".png" open the image screen and videos open the player; any other
        // media type does nothing when tapped.
        if (mediaVo.getPath().endsWith(".png")) {
            displayImage(mediaVo.getPath());
        } else if (mediaVo.isVideo()) {
            playVideoWithCustomPlayer(mediaVo.getPath());
        }
        return;
    }

    /**
     * @播放视频
     */
    private void playVideoWithCustomPlayer(String url) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        //播放地址
        intent.putExtra("EXTRA_PATH", url);
        startActivity(intent);
    }

    /**
     * @展示图片
     */
    private void displayImage(String url) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PATH", url);
        intent.setClass(getActivity(), ImageActivity.class);
        startActivity(intent);
    }

    /**
     * Both flags start false, so nothing loads until onHiddenChanged(false) and a true parent hint
     * have both arrived.
     */
    private boolean selfCanView = false;//自身是否可见
    private boolean parentsCanView = false;//父项是否可见

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Every change of hidden state rechecks; showing the fragment again can trigger a reload.
        selfCanView = !hidden;
        loadInfo();
    }

    @Override
    public void onUserVisibleHint(boolean parentsCanView) {
        this.parentsCanView = parentsCanView;
        loadInfo();
    }

    /**
     * Runs only when both this fragment and its parent are visible. An empty list always triggers
     * a full refresh. Otherwise a fresh folder listing is compared with localSize: if localSize is
     * 12 and a new capture makes the folder hold 13 entries, the album reloads from page 0. A
     * change that leaves the count equal triggers no reload.
     */
    private void loadInfo() {
        if (selfCanView && parentsCanView) {
            if (mediaGroupVos.size() == 0) {
                //刷新数据
                refreshData();
            } else {
                if (ContextCompat.checkSelfPermission(
                        getContext(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED) {
                    // Permission is checked first because listing the folder needs storage access;
                    // without it no comparison or reload is made.
                    File[] files = new File(MediaVo.folder()).listFiles();
                    if (files != null && localSize != files.length) {
                        //刷新数据
                        refreshData();
                    }
                }
            }
        }
    }
}
