/*
 * Supplies the OAID under the component name "Manufacturer" by reading OaidHolder's static field.
 * When that field is empty, it loads a holder through OaidManager using the stored application
 * context. init starts an asynchronous lookup through the holder's IOAID service only when no
 * value is available yet.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.oaid.IOAID;

/**
 * 厂商OAID
 */
public final class ManufacturerOaidProvider implements AdComponent {
    @Override
    public String getName() {
        return "Manufacturer";
    }

    @Override
    public String getKey() {
        String cached = OaidHolder.oaid;
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        // 仅当 appContext 可用时加载缓存
        Context appContext = AppContextHolder.context;
        if (appContext != null) {
            OaidManager.loadHolder(appContext);
            cached = OaidHolder.oaid;
        }

        // Returns "" instead of null, so the result is never null.
        return cached == null ? "" : cached;
    }

    @Override
    public void init(Context context) {
        String key = getKey();
        if (!TextUtils.isEmpty(key)) {
            getKey();
            return;
        }
        // 获取 OaidHolder 对象
        OaidHolder holder = OaidManager.loadHolder(context);
        if (holder == null) {
            return;
        }
        // 获取IOAID接口
        IOAID ioaid = holder.service;
        if (ioaid == null) {
            return;
        }
        // 调用doGet方法获取OAID
        ioaid.doGet(new OaidCallbackImpl(this, holder));
    }
}
