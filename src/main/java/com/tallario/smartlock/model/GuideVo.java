/*
 * Maps one guide or business entry from snake_case JSON keys through Gson. saveGuideVos persists a
 * whole list on a new thread: it serializes to JSON, base64-encodes it and stores it in prefs,
 * sets a flag from the first entry's page URL, clears the business folder, and asks Glide to
 * preload every page and icon image.
 */
package com.tallario.smartlock.model;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.tallario.smartlock.App;
import com.tallario.smartlock.utils.FileManager;
import com.tallario.smartlock.utils.Utils;

import java.io.File;
import java.util.List;

public class GuideVo {
    @SerializedName("business_id")
    private int businessId;
    @SerializedName("guide_code")
    private String guideCode;
    @SerializedName("guide_page")
    private String guidePage;
    @SerializedName("guide_url")
    private String guideUrl;
    @SerializedName("guide_icon")
    private String guideIcon;
    @SerializedName("time")
    private String time;
    @SerializedName("status")
    private int status;

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getGuideCode() {
        return guideCode;
    }

    public void setGuideCode(String guideCode) {
        this.guideCode = guideCode;
    }

    public String getGuidePage() {
        return guidePage;
    }

    public void setGuidePage(String guidePage) {
        this.guidePage = guidePage;
    }

    public String getGuideUrl() {
        return guideUrl;
    }

    public void setGuideUrl(String guideUrl) {
        this.guideUrl = guideUrl;
    }

    public String getGuideIcon() {
        return guideIcon;
    }

    public void setGuideIcon(String guideIcon) {
        this.guideIcon = guideIcon;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Runs entirely on a new thread and returns at once, so callers cannot tell when saving or
     * preloading ends; a null list is stored as Gson's "null" text and sets has_ad_page to false.
     */
    public static void saveGuideVos(final List<GuideVo> vos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                String json = gson.toJson(vos);
                String encodeJson = Utils.getBase64String(json);
                SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences("PageDataConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("business", encodeJson);
                // Only the first entry decides the flag: it is true when that entry has a
                // non-empty guide page URL.
                if (vos != null && !vos.isEmpty() && !TextUtils.isEmpty(vos.get(0).getGuidePage())) {
                    App.getInstance().saveBoolean("has_ad_page", true);
                } else {
                    App.getInstance().saveBoolean("has_ad_page", false);
                }
                // apply writes asynchronously; the has_ad_page flag goes through App's own
                // saveBoolean, separate from this editor.
                editor.apply();
                String folder = FileManager.getBusinessPath();
                File folderFile = new File(folder);
                // The folder is deleted and recreated each time, and this method writes nothing
                // into it, so it is left empty.
                Utils.deleteDir(folderFile);
                if (!folderFile.exists()) {
                    folderFile.mkdirs();
                }
                // 预加载背景图和图标到Glide缓存
                for (int i = 0; vos != null && i < vos.size(); i++) {
                    String bgUrl = vos.get(i).getGuidePage();
                    try {
                        // submit starts an original-size load with no view target, and its future
                        // is never awaited; each load has its own try so one failing URL does not
                        // stop the rest.
                        Glide.with(App.getInstance()).load(bgUrl).submit(SIZE_ORIGINAL, SIZE_ORIGINAL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String iconUrl = vos.get(i).getGuideIcon();
                    try {
                        Glide.with(App.getInstance()).load(iconUrl).submit(SIZE_ORIGINAL, SIZE_ORIGINAL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
