/*
 * Loads data into Hive tables and partitions by forwarding Spark's load requests to a newer Hive
 * load API, building on the Shim_v3_1 behaviour. Each of the three overrides turns the replace
 * flag into a LoadFileType, fixes direct insert to false and passes resetStatistics along with the
 * ACID and write-id values it inherits. loadPartition also needs an active SparkSession, which it
 * uses to parse the table identifier.
 */
package org.apache.spark.sql.hive.client

import org.apache.hadoop.fs.Path
import org.apache.hadoop.hive.ql.io.AcidUtils
import org.apache.hadoop.hive.ql.metadata.Hive
import org.apache.hadoop.hive.ql.plan.LoadTableDesc

import java.lang.{Boolean => JBoolean}
import java.util.{Map => JMap}
import org.apache.spark.sql.SparkSession

private[client] class Shim_cdpd extends Shim_v3_1 {
  /**
   * This value is passed to every load call below, so each load asks Hive to reset the statistics
   * of the target.
   */
  protected lazy val resetStatistics = JBoolean.TRUE

  override def loadDynamicPartitions(
      hive: Hive,
      loadPath: Path,
      tableName: String,
      partSpec: JMap[String, String],
      replace: Boolean,
      numDP: Int,
      listBucketingEnabled: Boolean): Unit = {

    val isDirectInsert = false
    // For example, replace = true gives REPLACE_ALL and false gives KEEP_EXISTING; replace is also
    // passed again as its own argument.
    val loadFileType = if (replace) LoadTableDesc.LoadFileType.REPLACE_ALL
    else LoadTableDesc.LoadFileType.KEEP_EXISTING

    hive.loadDynamicPartitions(loadPath, tableName, partSpec, loadFileType,
      numDP, listBucketingLevel, isAcid, writeIdInLoadTableOrPartition,
      stmtIdInLoadTableOrPartition, resetStatistics, AcidUtils.Operation.NOT_ACID, replace, isDirectInsert)
  }
  override def loadTable(
      hive: Hive,
      loadPath: Path,
      tableName: String,
      replace: Boolean,
      isSrcLocal: Boolean): Unit = {
    val isDirectInsert = false
    val loadFileType = if (replace) LoadTableDesc.LoadFileType.REPLACE_ALL
    else LoadTableDesc.LoadFileType.KEEP_EXISTING
    hive.loadTable(loadPath, tableName, loadFileType, isSrcLocal,
      isSkewedStoreAsSubdir, isAcidIUDoperation, resetStatistics, writeIdInLoadTableOrPartition,
      stmtIdInLoadTableOrPartition, replace, isDirectInsert)
  }

  override def loadPartition(
      hive: Hive,
      loadPath: Path,
      tableIdentifierString: String,
      partSpec: JMap[String, String],
      replace: Boolean,
      inheritTableSpecs: Boolean,
      isSkewedStoreAsSubdir: Boolean,
      isSrcLocal: Boolean): Unit = {
    val isDirectInsert = false

    // The table identifier arrives as a string; resolve it with the active session's parser
    val session = SparkSession.getActiveSession
    // The table name can only be parsed through an active session; without one this fails before
    // Hive is called.
    assert(session.nonEmpty)
    val ti = session.get.sessionState.sqlParser.parseTableIdentifier(tableIdentifierString)

    // The identifier must name a database, because database.get throws on an unqualified name.
    val table = hive.getTable(ti.database.get, ti.table);
    val loadFileType = if (replace) LoadTableDesc.LoadFileType.REPLACE_ALL
    else LoadTableDesc.LoadFileType.KEEP_EXISTING
    // Location inheritance follows the same flag as spec inheritance.
    val inheritLocation = inheritTableSpecs

    hive.loadPartition(loadPath, table,
      partSpec, loadFileType, inheritTableSpecs, inheritLocation, isSkewedStoreAsSubdir,
      isSrcLocal, isAcid, resetStatistics, writeIdInLoadTableOrPartition,
      stmtIdInLoadTableOrPartition, replace, isDirectInsert)
  }
}
