package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

/**
 * Stand-in for the Bmob SDK's query callback (not served by any registry). The type argument
 * names the table that BmobQuery searches. Called on the main thread.
 */
public abstract class FindListener<T> {
    public abstract void done(List<T> list, BmobException e);
}
