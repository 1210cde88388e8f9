/**
 * Entry of city index: named place and its position in pixels on the full map
 */
public class Index { 
    String name;
    int    x;
    int    y;
}
