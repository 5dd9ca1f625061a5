package cn.bmob.v3;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

/**
 * Stand-in for the Bmob SDK's query (not served by any registry): equality conditions over the
 * stored rows. The table is the class in the listener's type argument, so the listener must be an
 * anonymous subclass such as new FindListener&lt;Devices&gt;() {...}.
 */
public class BmobQuery<T> {
    private final Map<String, Object> where = new LinkedHashMap<>();

    public BmobQuery() {
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.put(key, value);
        return this;
    }

    /** Finds the matching rows at once and hands them, as new objects, to the main thread. */
    @SuppressWarnings("unchecked")
    public void findObjects(final FindListener<T> listener) {
        List<T> found = null;
        BmobException error = null;
        Type type = listener.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType
                && ((ParameterizedType) type).getActualTypeArguments()[0] instanceof Class) {
            Class<T> cls = (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
            found = LocalStore.find(cls, where);
        } else {
            error = new BmobException(9001, "cannot tell the table from " + listener.getClass());
        }
        final List<T> list = found;
        final BmobException e = error;
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(list, e);
            }
        });
    }
}
