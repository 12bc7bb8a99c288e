/*
 * Runs the repartition rule end to end through a Hive-enabled session that loads it from
 * `spark.sql.extensions`. Every test shares one lazily built session and its two-partition `src`
 * view, and each test calls `configure` first, so the result does not depend on test order. Tests
 * check either the part files a write leaves or the analyzed plan.
 */
package org.apache.spark.sql.hive

import java.io.File

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.plans.logical.Repartition
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

object AddRepartitionNodeTest {
  private val target = new File("target").getAbsolutePath

  /** A Hive-enabled session that takes the rule the way a user's session does. */
  lazy val spark: SparkSession = {
    // This is set before the session is built so that Derby's files go under `target` when the
    // embedded metastore first starts.
    System.setProperty("derby.system.home", target)
    val session = SparkSession.builder()
      .master("local[2]")
      .config("spark.sql.extensions", classOf[AutoRepartitionExtension].getName)
      .config("spark.ui.enabled", "false")
      .config("spark.driver.host", "127.0.0.1")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.local.dir", s"$target/spark-local")
      .config("spark.sql.warehouse.dir", s"$target/warehouse")
      .config("spark.hadoop.javax.jdo.option.ConnectionURL",
        s"jdbc:derby:;databaseName=$target/metastore_db;create=true")
      .config("spark.hadoop.hive.exec.scratchdir", s"$target/hive-scratch")
      .enableHiveSupport()
      .getOrCreate()
    // Two slices give `src` two partitions, which lets the coalesce test tell a shuffle (3 files)
    // from a coalesce (still 2).
    session.range(0, 100, 1, 2).createOrReplaceTempView("src")
    session
  }
}

class AddRepartitionNodeTest {
  import AddRepartitionNodeTest.spark

  private def configure(partitionNumber: Int, withShuffle: Boolean): Unit = {
    spark.conf.set("spark.sql.autoRepartition.partitionNumber", partitionNumber)
    spark.conf.set("spark.sql.autoRepartition.withShuffle.enabled", withShuffle)
  }

  /**
   * Only entries named `part-` are counted, so other files a write leaves in the directory do not
   * change the count.
   */
  private def partFiles(dir: String): Int =
    new File(dir).listFiles().count(_.getName.startsWith("part-"))

  private def tableFiles(table: String): Int =
    partFiles(spark.sessionState.catalog.getTableMetadata(TableIdentifier(table)).location.getPath)

  @Test
  def everyWriteFormWritesThePartitionNumber(): Unit = {
    configure(3, withShuffle = true)
    val ctas = Map(
      "ds_ctas" -> "USING parquet",
      "hive_ctas" -> "STORED AS TEXTFILE",
      "hive_parquet_ctas" -> "STORED AS PARQUET")
    for ((table, format) <- ctas) {
      // The warehouse and metastore under `target` outlast a run, so each table is dropped before
      // it is created again.
      spark.sql(s"DROP TABLE IF EXISTS $table")
      spark.sql(s"CREATE TABLE $table $format AS SELECT id FROM src")
      assertEquals(table, 3, tableFiles(table))
    }
    for ((table, format) <- Map("ds_insert" -> "USING parquet", "hive_insert" -> "STORED AS TEXTFILE")) {
      spark.sql(s"DROP TABLE IF EXISTS $table")
      spark.sql(s"CREATE TABLE $table (id BIGINT) $format")
      spark.sql(s"INSERT INTO $table SELECT id FROM src")
      assertEquals(table, 3, tableFiles(table))
    }
    val dir = new File("target/insert_dir").getAbsolutePath
    // OVERWRITE replaces whatever an earlier run left in the directory, so the count covers this
    // write alone.
    spark.sql(s"INSERT OVERWRITE LOCAL DIRECTORY '$dir' STORED AS TEXTFILE SELECT id FROM src")
    assertEquals(3, partFiles(dir))
  }

  @Test
  def withoutShuffleTheCountIsOnlyLowered(): Unit = {
    configure(3, withShuffle = false)
    spark.sql("DROP TABLE IF EXISTS coalesced")
    spark.sql("CREATE TABLE coalesced (id BIGINT) USING parquet")
    spark.sql("INSERT INTO coalesced SELECT id FROM src")
    // Without a shuffle the rule can only coalesce. Coalescing the two partitions of `src` to 3
    // cannot raise the count, so 2 files remain.
    assertEquals(2, tableFiles("coalesced"))
  }

  @Test
  def zeroLeavesThePlanAlone(): Unit = {
    configure(0, withShuffle = true)
    spark.sql("CREATE TABLE IF NOT EXISTS untouched (id BIGINT) USING parquet")
    // Only analysis runs, so the insert never executes. Post-hoc resolution rules are part of
    // analysis, so an added `Repartition` would already show in `analyzed`.
    val plan = spark.sessionState.sqlParser.parsePlan("INSERT INTO untouched SELECT id FROM src")
    val analyzed = spark.sessionState.executePlan(plan).analyzed
    assertTrue(analyzed.collect { case r: Repartition => r }.isEmpty)
  }
}
