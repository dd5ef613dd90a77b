/*
 * Handles the result broadcast of a PackageInstaller session and logs its status, message and
 * extra keys. Success shows a short toast. A pending-user-action status launches the system
 * confirmation intent carried in the extras. Any other status shows a long toast with the reason.
 */
package com.belritra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * 接收 PackageInstaller 安装结果广播，处理：
 *  - 完成(0)：提示
 *  - 待确认(-1)：拉起系统安装确认页
 *  - 失败：提示原因
 */
public class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        // A missing status defaults to -1, the value of STATUS_PENDING_USER_ACTION, so such a
        // broadcast takes the confirmation branch and does nothing if it carries no intent.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        android.util.Log.i("GBUpdate", "install result status=" + status + " msg=" + msg
                + " action=" + i.getAction()
                + " extras=" + (i.getExtras() == null ? "null" : i.getExtras().keySet()));
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Ui.toast(ctx, "更新完成");
        } else if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @SuppressWarnings("deprecation")
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            android.util.Log.i("GBUpdate", "pending user action, confirm=" + confirm);
            if (confirm != null) {
                // NEW_TASK is required because the receiver's context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failed launch is only logged, so onReceive still returns normally.
                try { ctx.startActivity(confirm); }
                catch (Exception e) { android.util.Log.e("GBUpdate", "start confirm failed", e); }
            }
        } else {
            // When the installer gives no message, the numeric status is shown instead, e.g. "状态
            // 3".
            Ui.toastLong(ctx, "安装未完成：" + (msg != null ? msg : ("状态 "+status)));
        }
    }
}
