package org.apache.spark.sql.hive

import org.apache.spark.sql.SparkSessionExtensions
import org.apache.spark.sql.internal.SQLConf

/**
 * The settings that [[AddRepartitionNode]] reads.
 */
object AutoRepartitionConf {
  val AUTO_REPARTITION_PARTITION_NUMBER = SQLConf.buildConf("spark.sql.autoRepartition.partitionNumber")
    .doc("The number of partitions every write command writes its query through; " +
      "0 or below leaves plans alone.")
    .intConf
    .createWithDefault(0)

  val AUTO_REPARTITION_WITH_SHUFFLE_ENABLED =
    SQLConf.buildConf("spark.sql.autoRepartition.withShuffle.enabled")
      .doc("Whether the added repartition shuffles; without a shuffle it only coalesces.")
      .booleanConf
      .createWithDefault(true)

  implicit class AutoRepartitionSQLConf(conf: SQLConf) {
    def autoRepartitionPartitionNumber: Int = conf.getConf(AUTO_REPARTITION_PARTITION_NUMBER)

    def autoRepartitionWithShuffleEnabled: Boolean = conf.getConf(AUTO_REPARTITION_WITH_SHUFFLE_ENABLED)
  }
}

/**
 * Registers [[AddRepartitionNode]] when named in `spark.sql.extensions`. It runs after the
 * analyzer's own post-hoc rules, so it sees the write commands they make.
 */
class AutoRepartitionExtension extends (SparkSessionExtensions => Unit) {
  override def apply(extensions: SparkSessionExtensions): Unit = {
    extensions.injectPostHocResolutionRule(session => AddRepartitionNode(session.sessionState.conf))
  }
}
