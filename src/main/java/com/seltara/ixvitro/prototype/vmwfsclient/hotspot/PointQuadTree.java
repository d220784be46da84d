/*
 * Stores points in a region quadtree over a fixed bounding box so that hotspots inside a map
 * rectangle can be found without scanning them all. Each leaf holds up to 50 items, and the 51st
 * insert splits it into four quadrants, down to a depth cap of 40. addItem places a point by its
 * own X/Y, while subdivide and the range test use its scaled() point. search turns the four
 * corners into a BoundingBox and walks only the nodes that meet it.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.BoundingBox;
import com.seltara.ixvitro.prototype.vmwfsclient.hotspot.geo.LatLngCorners;
import com.seltara.ixvitro.prototype.vmwfsclient.logging.EventLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;

public class PointQuadTree<T extends Point2D> implements Clusterer
{
    /**
     * Zero at the root and one more at each level of children; compared against the cap of 40 in
     * insert.
     */
    private final int depth;
    private final BoundingBox bounds;
    /**
     * Null while this node is a leaf; once set, it holds exactly four quadrants in south-west,
     * south-east, north-west, north-east order.
     */
    private List<PointQuadTree<T>> children;
    /**
     * Null until the first insert into this leaf, and set back to null when the leaf subdivides.
     */
    private List<T> items;

    private PointQuadTree(BoundingBox bounds, int depth)
    {
        this.children = null;
        this.bounds = bounds;
        this.depth = depth;
    }

    private PointQuadTree(double west, double east, double south, double north, int depth)
    {
        this(new BoundingBox(west, east, south, north), depth);
    }

    public PointQuadTree(BoundingBox bounds)
    {
        this(bounds, 0);
    }

    /**
     * Points lying exactly on a centre line go to the east or north quadrant, because both tests
     * use strict less-than.
     */
    private void insert(double x, double y, T point)
    {
        if (children != null)
        {
            if (y < this.bounds.centerLat)

                if (x < this.bounds.centerLng)
                    children.get(0).insert(x, y, point);
                else
                    children.get(1).insert(x, y, point);
            else if (x < this.bounds.centerLng)
                children.get(2).insert(x, y, point);
            else
                children.get(3).insert(x, y, point);
        }
        else
        {
            if (items == null)
                items = new ArrayList<T>();

            items.add(point);

            // For example, the 51st item makes the leaf split; if all 51 reinserted items fall in
            // one quadrant, that child reaches 51 and splits again, repeating until depth 40,
            // after which leaves just keep growing.
            if (items.size() > 50)
            {
                if (depth < 40) //Cap the depth to save from infinite recursion
                    subdivide();
            }
        }
    }

    /**
     * Leaves wholly inside the range are added without checking each item. Otherwise each item's
     * scaled point is tested, which requires scaled() to return a Hotspot. A
     * ConcurrentModificationException stops the walk, and the caller keeps whatever was collected
     * so far.
     */
    private synchronized void collectInRange(BoundingBox range, Collection<T> results)
    {
        try
        {
            // Skips any subtree whose box does not meet the range, which is what keeps searches
            // from visiting the whole tree.
            if (! this.bounds.intersects(range))
                return;

            if (children != null)
            {
                for (PointQuadTree<T> child : children)
                    child.collectInRange(range, results);
            }
            else if (items != null)
            {
                if (range.contains(bounds))
                {
                    results.addAll(items);
                }
                else
                {
                    for (T item : items)
                    {
                        Hotspot scaledHotspot = (Hotspot) item.scaled();

                        if (range.contains(scaledHotspot))
                            results.add(item);
                    }
                }
            }
        }
        catch (ConcurrentModificationException e)
        {
            try {
                // If the Crashlytics call itself throws, that second failure only goes to the
                // debug log, and the search still returns.
                com.crashlytics.android.Crashlytics.log(1, "QuadTree", "concurrency issue when searching for hotspots in range");
            }
            catch (Exception e2)
            {
                EventLogger.logDebug("QuadTree", "Crashlytics not working. Nothing to worry about. We have probably just turned in off");
            }
        }
    }

    private void subdivide()
    {
        // The child order must match the indices insert picks: 0 south-west, 1 south-east, 2
        // north-west, 3 north-east.
        this.children = new ArrayList<PointQuadTree<T>>(4);
        this.children.add(new PointQuadTree<T>(bounds.west, bounds.centerLng, bounds.south, bounds.centerLat, depth + 1));
        this.children.add(new PointQuadTree<T>(bounds.centerLng, bounds.east, bounds.south, bounds.centerLat, depth + 1));
        this.children.add(new PointQuadTree<T>(bounds.west, bounds.centerLng, bounds.centerLat, bounds.north, depth + 1));
        this.children.add(new PointQuadTree<T>(bounds.centerLng, bounds.east, bounds.centerLat, bounds.north, depth + 1));

        List<T> oldItems = items;
        // children is already set, so each reinsert below goes down into a quadrant; clearing
        // items leaves this node as an interior node.
        items = null;

        for (T item : oldItems)
        {
            double x = item.scaled().getX();
            double y = item.scaled().getY();
            insert(x, y, item);
        }
    }

    @Override
    public List<Hotspot> search(LatLngCorners scaledRect)
    {
        // The box is built from three of the corners: west from the south-west longitude, east
        // from the south-east longitude, south from the south-east latitude and north from the
        // north-east latitude; the north-west corner is only logged.
        BoundingBox searchBounds = new BoundingBox(
                scaledRect.getSouthWest().longitude, //West
                scaledRect.getSouthEast().longitude, //East
                scaledRect.getSouthEast().latitude,  //South
                scaledRect.getNorthEast().latitude   //North
        );

        EventLogger.logDebug("Point Quad Tree", "search start rect : NE" + scaledRect.getNorthEast() + ", NW" + scaledRect.getNorthWest() + ", SW" + scaledRect.getSouthWest() + ", SE" + scaledRect.getSouthEast());
        EventLogger.logDebug("Point Quad Tree", "search start bounds : NE" + searchBounds.getNorthEast() + ", NW" + searchBounds.getNorthWest() + ", SW" + searchBounds.getSouthWest() + ", SE" + searchBounds.getSouthEast());



        List results = new ArrayList<Hotspot>();

        this.collectInRange(searchBounds, results);

        return (List<Hotspot>)results;
    }

    @Override
    public void clear()
    {
        this.children = null;

        if (items != null)
            items.clear();
    }

    @Override
    public void addItem(Point2D p)
    {
        // The unchecked cast to T means any Point2D is accepted here and stored as T.
        this.insert(p.getX(), p.getY(), (T)p);
    }
}
