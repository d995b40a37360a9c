// Stand-in for the host server's class: a Vector that travels between client and server.
package nlk.base;

import java.util.Vector;

public class ExtVector extends Vector {
}
