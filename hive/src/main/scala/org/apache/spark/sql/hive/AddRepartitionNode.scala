/*
 * Rewrites write plans so their output lands in a configured number of partitions, and so a
 * bounded number of files. apply walks the plan and hands each DataWritingCommand to
 * addRepartitionNode. That method copies six known command types with their query wrapped in a
 * Repartition node, and leaves any other command as it is.
 */
package org.apache.spark.sql.hive

import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Repartition}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.command.{CreateDataSourceTableAsSelectCommand, DataWritingCommand}
import org.apache.spark.sql.execution.datasources.InsertIntoHadoopFsRelationCommand
import org.apache.spark.sql.hive.AutoRepartitionConf._
import org.apache.spark.sql.hive.execution._
import org.apache.spark.sql.internal.SQLConf

/**
 * Add extra repartition node to partition the output files.
 */
case class AddRepartitionNode(override val conf: SQLConf) extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = {
    // A zero or negative partition number turns the rule off and returns the plan untouched.
    if (conf.autoRepartitionPartitionNumber > 0) {
      plan.resolveOperators {
        case table: DataWritingCommand => addRepartitionNode(table)
      }
    } else {
      plan
    }
  }

  private def addRepartitionNode(node: DataWritingCommand) : DataWritingCommand = {
    // With a partition number of 10 and shuffle enabled, each matched query becomes
    // Repartition(10, true, query).
    val partitionNumber = conf.autoRepartitionPartitionNumber
    val repartitionShuffleEnabled = conf.autoRepartitionWithShuffleEnabled
    node match {
      // for data source table.
      case table: CreateDataSourceTableAsSelectCommand =>
        table.copy(query = Repartition(partitionNumber, repartitionShuffleEnabled, table.query))
      case table: InsertIntoHadoopFsRelationCommand =>
        table.copy(query = Repartition(partitionNumber, repartitionShuffleEnabled, table.query))
      // for hive table
      case table:CreateHiveTableAsSelectCommand =>
        table.copy(query = Repartition(partitionNumber, repartitionShuffleEnabled, table.query))
      case table:InsertIntoHiveTable =>
        table.copy(query = Repartition(partitionNumber, repartitionShuffleEnabled, table.query))
      case table:InsertIntoHiveDirCommand =>
        table.copy(query = Repartition(partitionNumber, repartitionShuffleEnabled, table.query))
      case table:OptimizedCreateHiveTableAsSelectCommand =>
        table.copy(query = Repartition(partitionNumber, repartitionShuffleEnabled, table.query))
      // Any other writing command keeps its original query and gets no repartition.
      case _ => node
    }
  }

}
