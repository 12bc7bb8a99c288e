/*
 * Plans a LimitScan logical node as one ExecutedCommandExec wrapping HiveLimitScan, which is given
 * the node's SQL text and output attributes.
 */
package org.apache.spark.sql.hive.huawei

import org.apache.spark.sql.Strategy
import org.apache.spark.sql.catalyst.huawei.logical.LimitScan
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan}
import org.apache.spark.sql.execution.command.ExecutedCommandExec
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.hive.execution.HiveLimitScan

object HiveLimitScanStrategy extends Strategy {

  def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {

    case limitScan: LimitScan =>
      ExecutedCommandExec(HiveLimitScan(
        limitScan.sql,
        limitScan.output
      )) :: Nil
    // Any other node yields no physical plan here, so other strategies handle it.
    case _ =>
      Nil
  }

}
