package nlk.dtservice.data.dt;

import java.util.Hashtable;

// a thread's properties (title, description, ...) as the client puts them
public class DTProperties extends Hashtable {
}
