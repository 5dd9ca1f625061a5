package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

/**
 * Stand-in for the Bmob SDK's data row (not served by any registry). A subclass's fields are
 * stored as one row of the table named after the class (see LocalStore). The work is done at
 * once on the calling thread; listeners are called on the main thread.
 */
public class BmobObject {
    private String objectId;
    private String createdAt;
    private String updatedAt;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** Inserts this object as a new row; the listener gets the new objectId. */
    public void save(final SaveListener<String> listener) {
        final String id = LocalStore.insert(this);
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(id, null);
            }
        });
    }

    /** Writes this object's non-null fields into its own row (the one named by getObjectId). */
    public void update(UpdateListener listener) {
        update(objectId, listener);
    }

    /**
     * Writes this object's non-null fields into the row objectId. When that row is the logged-in
     * user's, BmobUser.getCurrentUser returns the new values from then on.
     */
    public void update(String objectId, final UpdateListener listener) {
        final BmobException e = objectId != null && LocalStore.update(this, objectId)
                ? null : new BmobException(101, "object not found: " + objectId);
        LocalStore.post(new Runnable() {
            @Override
            public void run() {
                listener.done(e);
            }
        });
    }
}
