package nlk.dtservice.utils;

import java.io.Serializable;

// stands for a null argument of a service function
public class NullParameter implements Serializable {
}
