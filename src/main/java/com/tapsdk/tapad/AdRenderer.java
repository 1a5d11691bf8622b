package com.tapsdk.tapad;

import android.content.Context;
import android.widget.RelativeLayout;

import com.tapsdk.tapad.model.entities.AdInfo;

/**
 * 广告渲染器接口
 */
public interface AdRenderer {
    /**
     * 获取渲染器类型
     */
    int getType();

    /**
     * 渲染广告到容器
     * @param context Context
     * @param container 广告容器
     * @param holder ViewHolder 缓存
     * @param adInfo 广告信息
     */
    void render(Context context, RelativeLayout container, AdViewHolder holder,
                AdInfo adInfo);
}
