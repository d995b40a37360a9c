// Stand-in for the host server's class: its store, ObjectId -> ResourceInfo.
package nlk.resio;

import java.util.Hashtable;

public class ResourceTable extends Hashtable {
}
