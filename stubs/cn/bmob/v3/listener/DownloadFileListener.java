package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * Stand-in for the Bmob SDK's file download callback (not served by any registry). Called on the
 * main thread: onProgress with the percentage and total bytes, then done with the saved path.
 */
public abstract class DownloadFileListener {
    public abstract void done(String savePath, BmobException e);

    public abstract void onProgress(Integer percent, long total);
}
