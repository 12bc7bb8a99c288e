/*
 * Calls the three load methods of `Shim_cdpd` with replace set to true and then to false. It
 * compares the calls recorded on each `Hive` object with the argument lists the CDP Hive API
 * expects. A local session stays active for the whole test and is stopped in the finally block.
 */
package org.apache.spark.sql.hive.client

import java.util.Collections

import scala.collection.JavaConverters._

import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.ql.io.AcidUtils
import org.apache.hadoop.hive.ql.metadata.{Hive, Table}
import org.apache.hadoop.hive.ql.plan.LoadTableDesc.LoadFileType
import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.Test

/** Runs on the stand-in for the CDP Hive client API (stubs/), which records the calls it gets. */
class Shim_cdpdTest {

  @Test
  def loadCallsReachTheCdpHiveApi(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.host", "127.0.0.1")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .getOrCreate()
    try {
      val shim = new Shim_cdpd
      val path = new Path("/tmp/load")
      val spec = Collections.singletonMap("dt", "2026-12-18")
      for (replace <- Seq(true, false)) {
        // A new `Hive` for each iteration keeps `calls` to just the four calls of that iteration.
        val hive = new Hive
        shim.loadTable(hive, path, "db.t", replace, isSrcLocal = true)
        shim.loadPartition(hive, path, "db.t", spec, replace, inheritTableSpecs = replace,
          isSkewedStoreAsSubdir = false, isSrcLocal = false)
        shim.loadDynamicPartitions(hive, path, "db.t", spec, replace, numDP = 1, listBucketingEnabled = false)

        // The boolean replace flag must arrive as a LoadFileType: true maps to REPLACE_ALL and
        // false to KEEP_EXISTING.
        val fileType = if (replace) LoadFileType.REPLACE_ALL else LoadFileType.KEEP_EXISTING
        val calls = hive.calls.asScala.map(_.asScala.toList).toList
        // The third recorded call is loadPartition, and its third argument is the `Table` the shim
        // got through getTable. The expected list can only reuse this object, so its database and
        // table names are checked here.
        val table = calls(2)(2).asInstanceOf[Table]
        assertEquals(("db", "t"), (table.getDbName, table.getTableName))
        assertEquals(List(
          List("loadTable", path, "db.t", fileType, true, false, false, true, 0L, 0, replace, false),
          List("getTable", "db", "t"),
          List("loadPartition", path, table, spec, fileType, replace, replace, false, false, false, true,
            0L, 0, replace, false),
          List("loadDynamicPartitions", path, "db.t", spec, fileType, 1, 0, false, 0L, 0, true,
            AcidUtils.Operation.NOT_ACID, replace, false)), calls)
      }
    } finally {
      spark.stop()
    }
  }
}
