// Stand-in for the host server's class: a "major/minor" resource type.
package nlk.base;

import java.io.Serializable;

public class MIMEType implements Serializable {

    private String _type;

    public MIMEType(String type) {
        _type = type;
    }

    public String getMajorType() {
        int slash = _type.indexOf('/');
        return slash < 0 ? _type : _type.substring(0, slash);
    }

    public String toString() {
        return _type;
    }
}
