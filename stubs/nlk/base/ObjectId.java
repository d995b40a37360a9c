// Stand-in for the host server's class: a resource or server id.
package nlk.base;

import java.io.Serializable;
import java.util.UUID;

public class ObjectId implements Serializable {

    private String _id;

    public ObjectId() {
        this(UUID.randomUUID().toString());
    }

    public ObjectId(String id) {
        _id = id;
    }

    public String toString() {
        return _id;
    }

    public boolean equals(Object o) {
        return o instanceof ObjectId && _id.equals(((ObjectId) o)._id);
    }

    public int hashCode() {
        return _id.hashCode();
    }
}
