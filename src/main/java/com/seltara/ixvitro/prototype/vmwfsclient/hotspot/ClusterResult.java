/*
 * Pairs the output of a clustering pass: the groups to draw as count markers and the hotspots left
 * to draw one by one.
 */
package com.seltara.ixvitro.prototype.vmwfsclient.hotspot;

import java.util.List;

/**
 * Holds a list of clusters and hotspots
 */
public class ClusterResult {
    private List<Cluster> clusters;
    private List<Hotspot> hotspots;

    public ClusterResult(List<Cluster> clusters, List<Hotspot> hotspots) {
        this.clusters = clusters;
        this.hotspots = hotspots;
    }

    public List<Cluster> getClusters() {
        return clusters;
    }


    public List<Hotspot> getHotspots() {
        return hotspots;
    }

}
