package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ServiceHealthCheck {

    private static final String TAG = "ServiceHealthCheck";

    /**
     * Count the number of files contained in /proc/self/fd and
     * report how many of each name there are.  There are unique
     * names for sockets, pipes and ashmem, so this tells us how many
     * of each are held at the moment we check.
     * <br><br>
     * {@link #countFiles()} and {@link #countFiles(int)} return null
     * if the count could not be generated.
     */
    public static class FileDescriptorCounter {
        private static final String FD_THIS_PROCESS = "/proc/self/fd";
        
        /**
         * This is the isCountHigh() threshold used when the caller gives none.
         */
        private static final int FD_HIGH_DEFAULT = 700;
        private static final int FD_MAX_REPORTME = 1000; // this is a good point to report
        private static final int FD_MAX          = 1024; // this is the hard-limit
        
        private int highThreshold;
        private File[] files;
        private int count;
        private TreeMap<Integer, Set<String>> weightedCount;
        
        /*
         * constructor is private -- use the static 'countFiles()' instead
         */
        private FileDescriptorCounter(File[] files, int hightThreshold) {
            this.files = files;
            // listFiles() returns null when the directory cannot be listed, and that is stored as
            // -1. A count of -1 is below any positive threshold, and it yields an empty weighted
            // map.
            this.count = ((files == null) ? -1 : files.length);
            this.weightedCount = null;  // delay generating until client asks for it
            this.highThreshold = hightThreshold;
        }
        
        /*
         * Create a weighted map of descriptors -- maps counts to file names.
         * MUST handle files that do not have name.
         */
        private TreeMap<Integer, Set<String>> computeWeightedCount() {
            TreeMap<Integer, Set<String>> result;
            String name;
            Integer currCount;
            
            // if we have nothing, just do nothing
            if (count < 1) {
                result = new TreeMap<Integer, Set<String>>();
            } else {
                HashMap<String, Integer> tmpMap = new HashMap<String, Integer>();
                
                for (int ii = 0; ii < count; ii++) {
                    try {
                        name = files[ii].getCanonicalPath();
                    } catch (Exception ee) {
                        // An unresolved entry keeps its own path under a prefix, so it is still
                        // counted and stays distinct from resolved names.
                        name = "UNRESOLVED_" + files[ii].getPath();
                    }
                    // update our count
                    currCount = tmpMap.get(name);
                    if (currCount == null) {
                        tmpMap.put(name, Integer.valueOf(1));
                    } else {
                        tmpMap.put(name, Integer.valueOf(currCount.intValue() + 1));
                    }
                }
                
                // group the names by their count
                Map.Entry<String, Integer> currEntry;
                Iterator<Map.Entry<String, Integer>> itMapEntries = tmpMap.entrySet().iterator();
                result = new TreeMap<Integer, Set<String>>();
                Set<String>set;
                // This inverts the name-to-count map into count-to-names, since several names can
                // share a count.
                while (itMapEntries.hasNext()) {
                    currEntry = itMapEntries.next();
                    currCount = currEntry.getValue();
                    set = result.get(currCount);
                    if (set == null) {
                        set = new HashSet<String>();
                    }
                    set.add(currEntry.getKey());
                    result.put(currCount, set);
                }
            }
            return result;
        }
        
        /**
         * Sets thresholds to defaults {@link ServiceHealthCheck.FileDescriptorCounter#FD_HIGH_DEFAULT}
         * @return A {@link ServiceHealthCheck.FileDescriptorCounter} with a count of the open file descriptors
         *    (as return by {@link ServiceHealthCheck.FileDescriptorCounter#getCount()}).  If the count could not be
         *    generated due to error, this will return null.
         */
        public static FileDescriptorCounter countFiles() {
            return countFiles(FD_HIGH_DEFAULT);
        }
        
        /**
         * @param activeThreshold The count at or above which {@link #isCountHigh()} reports true.
         * @return A {@link ServiceHealthCheck.FileDescriptorCounter} with a count of the open file descriptors
         *    (as return by {@link ServiceHealthCheck.FileDescriptorCounter#getCount()}).  If the count could not be
         *    generated due to error, this will return null.
         */
        public static FileDescriptorCounter countFiles(int activeThreshold) {
            FileDescriptorCounter result;
            File fdDir;
            
            try {
                // A failed listing gives a counter with count -1, not null. Only an exception
                // thrown here, such as a SecurityException, returns null.
                fdDir = new File(FD_THIS_PROCESS);
                result = new FileDescriptorCounter(fdDir.listFiles(), activeThreshold);
            } catch (Exception ee) {
                Hotspot.hotspotLog(TAG, "FileDescriptorCounter.countFiles() : " + ee.toString());
                result = null;
            }
            
            return result;
        }

        /**
         * 
         * @return The number of file descriptors at the last count was generated, or -1 if the
         * directory could not be listed.
         */
        public int getCount() {
            return count;
        }
        
        /**
         * 
         * @return A map with the descriptor count as the key and a set of unique file descriptors for each count.
         * This is a snapshot, and is not updated with afterwards.  This is not null.
         */
        public TreeMap<Integer, Set<String>> getWeightedCount() {
            TreeMap<Integer, Set<String>> result;
            
            // The map is computed on the first call and cached. Later calls return the same
            // snapshot even if the open descriptors change.
            if (weightedCount == null) {
                result = computeWeightedCount();
                weightedCount = result;
            } else {
                result = weightedCount;
            }
            
            return result;
        }
        
        /**
         * 
         * @return true if the count is at or above the threshold given to countFiles.
         */
        public boolean isCountHigh() {
            // The comparison is inclusive: with threshold 700, a count of 700 is high.
            return (count >= this.highThreshold);
        }
        
        /**
         * 
         * @return true if the count is at or above {@link FileDescriptorCounter#FD_MAX_REPORTME}.
         */
        public boolean isCountNearMax() {
            return (count >= FD_MAX_REPORTME);
        }
        
        /**
         * Log of total counts, with a list of descriptors for each count.
         * @param log String to be appended to.
         */
        public void printWeightedCount(StringBuilder log) {
            TreeMap<Integer, Set<String>> weightedCount = getWeightedCount();
            // Descending order puts the most duplicated names first in the dump.
            Set<Integer> keys = weightedCount.descendingKeySet();
            Iterator<Integer> itKeys = keys.iterator();
            Integer currCount;
            Set<String> names;
            Iterator<String> itNames;
            log.append("FD Counts (count, name):\n");
            while (itKeys.hasNext()) {
                currCount = itKeys.next();
                names = weightedCount.get(currCount);
                itNames = names.iterator();
                while (itNames.hasNext()) {
                    log.append(currCount).append(", ").append(itNames.next());
                    log.append('\n');
                }
            }
        }
    }
    
}
