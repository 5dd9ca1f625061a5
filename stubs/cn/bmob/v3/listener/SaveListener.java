package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * Stand-in for the Bmob SDK's save/sign-in callback (not served by any registry). Called on the
 * main thread with the result, or with a non-null exception on failure.
 */
public abstract class SaveListener<T> {
    public abstract void done(T result, BmobException e);
}
