package com.amazon.ws.emr.hadoop.fs.util;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.regions.Regions;
import org.apache.hadoop.conf.Configuration;

public final class AWSRegionUtils {
    public static final String REGION_KEY = "fs.s3.region";

    private AWSRegionUtils() {}

    /**
     * The region named by fs.s3.region; only when it is unset is the instance's own region asked
     * for, falling back to us-east-1 off EC2.
     */
    public static Region getRegion(Configuration conf) {
        String name = conf.getTrimmed(REGION_KEY);
        if (name != null && !name.isEmpty()) {
            return RegionUtils.getRegion(name);
        }
        Region current = Regions.getCurrentRegion();
        return current != null ? current : Region.getRegion(Regions.US_EAST_1);
    }
}
