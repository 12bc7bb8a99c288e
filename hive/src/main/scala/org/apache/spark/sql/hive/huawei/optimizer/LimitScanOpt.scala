/*
 * An optimizer rule that looks only at the root of the plan. When it finds a Limit with an integer
 * literal over a Hive table, it builds a SQL string and returns a LimitScan carrying that string
 * and the output attributes. The Hive table may be a MetastoreRelation or a LogicalRelation marked
 * fromHiveTable, and may sit under a Project of plain or aliased column references. The plan is
 * returned unchanged when the feature is off, when any column type is not atomic, when the limit
 * exceeds scanLimitNum, or when a projection holds anything else.
 */
package org.apache.spark.sql.hive.huawei.optimizer

import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, AttributeReference, IntegerLiteral}
import org.apache.spark.sql.catalyst.huawei.logical.LimitScan
import org.apache.spark.sql.catalyst.plans.logical.{Limit, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.util.quoteIdentifier
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.hive.MetastoreRelation
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.AtomicType

// Replaces a top-level limit over a Hive table scan with a LimitScan running the equivalent SQL.
class LimitScanOpt(sqlConf: SQLConf) extends Rule[LogicalPlan] {

  /**
   * Rejects complex types such as arrays, maps and structs. An empty attribute list passes.
   */
  private def isAllTypeSupport(attributes: Seq[Attribute]): Boolean = {
    attributes.forall(_.dataType.isInstanceOf[AtomicType])
  }

  override def apply(plan: LogicalPlan): LogicalPlan = {
    // With the feature switched off, every plan passes through untouched.
    if (sqlConf.scanLimitEnabled) {
      plan match {
        // IntegerLiteral only matches literal integer limits, so a limit given as any other
        // expression falls through to the default case.
        case Limit(IntegerLiteral(limit), relation: MetastoreRelation) =>
          val attributes = relation.output
          // For example, with scanLimitNum 100, limit 100 is rewritten but limit 101 keeps the
          // original plan.
          if (isAllTypeSupport(attributes) && limit <= sqlConf.scanLimitNum) {
            // quoteIdentifier wraps each name in backticks, so database db and table t give
            // `db`.`t`.
            val table = quoteIdentifier(relation.databaseName) + "." + quoteIdentifier(relation.tableName)
            val sql = s"select * from $table limit $limit"
            LimitScan(sql, attributes)
          } else {
            plan
          }
        case Limit(IntegerLiteral(limit), project @ Project(projectList, relation: MetastoreRelation)) =>
          val table = quoteIdentifier(relation.databaseName) + "." + quoteIdentifier(relation.tableName)
          // Any element that is not a column reference, or an alias of one, clears this flag.
          // flatMap still visits every element, and the flag is checked afterwards.
          var support = true
          val projectString = projectList.flatMap {
            case attributeRef: AttributeReference =>
              Some(quoteIdentifier(attributeRef.name))
            case Alias(reference: AttributeReference, name) =>
              Some(quoteIdentifier(reference.name) + " as " + quoteIdentifier(name))
            // For example, a computed expression such as a + 1, or an alias of one.
            case _ =>
              support = false
              None
          }
          if (support &&
            isAllTypeSupport(project.output) &&
            limit <= sqlConf.scanLimitNum) {
            // For example, [a, b AS c] with limit 10 gives
            // "select `a`,`b` as `c`  from `db`.`t` limit 10".
            val sql = s"select ${projectString.mkString(",")}" +
              s"  from $table limit $limit"
            // project.output, not the relation's output, is used so that the attributes match the
            // selected columns and their alias names.
            LimitScan(sql, project.output)
          } else {
            plan
          }
        // This case and the next mirror the MetastoreRelation cases, but take the names from
        // getDatabaseName and getTableName.
        case Limit(IntegerLiteral(limit), relation: LogicalRelation) if relation.fromHiveTable =>
          if (isAllTypeSupport(relation.output) && limit <= sqlConf.scanLimitNum) {
            val table = quoteIdentifier(relation.getDatabaseName) + "." + quoteIdentifier(relation.getTableName)
            val sql = s"select * from $table limit $limit"
            LimitScan(sql, relation.output)
          } else {
            plan
          }
        case Limit(IntegerLiteral(limit), project @ Project(projectList, relation: LogicalRelation))
          if relation.fromHiveTable =>
          val table = quoteIdentifier(relation.getDatabaseName) + "." + quoteIdentifier(relation.getTableName)
          var support = true
          val projectString = projectList.flatMap {
            case attributeRef: AttributeReference =>
              Some(quoteIdentifier(attributeRef.name))
            case Alias(reference: AttributeReference, name) =>
              Some(quoteIdentifier(reference.name) + " as " + quoteIdentifier(name))
            case _ =>
              support = false
              None
          }
          if (support && isAllTypeSupport(project.output) && limit <= sqlConf.scanLimitNum) {
            val sql = s"select ${projectString.mkString(",")}" +
              s"  from $table limit $limit"
            LimitScan(sql, project.output)
          } else {
            plan
          }
        // Other shapes, such as a Limit over a Filter, are left as they are.
        case _ =>
          plan
      }
    } else {
      plan
    }
  }
}
