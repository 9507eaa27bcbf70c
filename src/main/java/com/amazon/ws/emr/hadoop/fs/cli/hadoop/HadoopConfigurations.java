/*
 * Creates a Hadoop Configuration holding the standard defaults plus emrfs-site.xml loaded from the
 * classpath.
 */
package com.amazon.ws.emr.hadoop.fs.cli.hadoop;

import org.apache.hadoop.conf.Configuration;

public final class HadoopConfigurations {
    private HadoopConfigurations() {}

    public static Configuration newDefault() {
        Configuration c = new Configuration();

        c.addResource("emrfs-site.xml");

        return c;
    }
}
