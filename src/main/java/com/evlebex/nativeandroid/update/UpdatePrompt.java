/*
 * Builds the "new version" offer dialog for UpdateCoordinator. It is returned unshown, because the
 * caller adds its cancel and dismiss listeners before show().
 */
package com.evlebex.nativeandroid.update;

import android.app.Activity;
import android.app.AlertDialog;

final class UpdatePrompt {
    /**
     * A button click dismisses without cancelling, so the negative button must call later itself
     * (the caller's cancel listener covers only Back).
     */
    static AlertDialog create(Activity activity, String version, Runnable accept, Runnable later) {
        return new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + version)
                .setMessage("下载完成并通过校验后将打开系统安装器，账号与设置会保留。")
                .setPositiveButton("下载更新", (dialog, which) -> accept.run())
                .setNegativeButton("稍后", (dialog, which) -> later.run())
                .create();
    }

    private UpdatePrompt() {}
}
