/*
 * Holds an intercity route's id and its Path list, read by list position or by path id; it and the
 * classes it holds all implement Serializable.
 */
package tw.valnolix.bus.data;

import java.io.Serializable;
import java.util.ArrayList;

import tw.valnolix.bus.model.Path;

/**
 * 客運路線資料：the paths of one intercity route.
 */
public class RouteData implements Serializable {
    public int id;
    public ArrayList<Path> paths = new ArrayList<Path>();

    public Path getPath(int index) {
        return paths.get(index);
    }

    /**
     * Linear scan that returns the first path with a matching id, or null when none matches,
     * whereas getPath throws for an index out of range.
     */
    public Path findPath(int id) {
        for (Path path : paths) {
            if (path.id == id)
                return path;
        }
        return null;
    }
}
