/*
 * Stand-in for the CDP Hive build's org.apache.hadoop.hive.ql.plan.LoadTableDesc: only its enum
 * LoadFileType, with the two values that Shim_cdpd passes.
 */
package org.apache.hadoop.hive.ql.plan;

public class LoadTableDesc {

    public enum LoadFileType {
        REPLACE_ALL,
        KEEP_EXISTING
    }
}
