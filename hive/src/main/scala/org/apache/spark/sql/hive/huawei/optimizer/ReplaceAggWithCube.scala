/*
 * Rewrites an Aggregate over a table, or over a Filter on a table, so that it reads a precomputed
 * cube table instead, when cubes are enabled and a listed cube covers the query. canOptimize
 * extracts the query's grouping columns, aggregates and source, then tests each cube from
 * sessionState.listCubes until one matches. It records the matching cube, and the pairing of each
 * query aggregate function with a cube output alias, in shared mutable fields. doOptimize must run
 * right after a successful canOptimize on the same node, because it reads those fields to move the
 * aggregates onto cube columns and swap in the cube table. If cube privileges are missing, the
 * original node is kept.
 */
package org.apache.spark.sql.hive.huawei.optimizer

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, Filter, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.hive.{HiveSessionState, MetastoreRelation}
import org.apache.spark.sql.hive.acl.{ObjectType, PrivObject, PrivType}
import org.apache.spark.sql.internal.SessionState
import org.apache.spark.sql.types.DecimalType

import scala.collection.mutable.ArrayBuffer

/**
 * Holds mutable per-node state, so one instance must not work on two plans at once; canOptimize
 * resets or overwrites every field before it uses them.
 */
case class ReplaceAggWithCube(sessionState: SessionState) extends Rule[LogicalPlan] {

  /**
   * Holds the grouping expressions, the aliased aggregates that a cube can serve, and the
   * Aggregate's child plan.
   */
  type AggTriple = (Seq[NamedExpression], Seq[Alias], LogicalPlan)

  /**
   * Filled by canOptimize; exists stops at the first matching cube, so this holds at most that
   * cube's defining Aggregate and its stored table.
   */
  val matchedCubes = ArrayBuffer[(Aggregate, LogicalPlan)]()

  var oriAggTriple: Option[AggTriple] = None

  /**
   * Maps each query aggregate function to the cube Alias that computes the same function; keys
   * compare structurally, so two identical sum(b) in one select share an entry.
   */
  val aggExprMap = scala.collection.mutable.HashMap[AggregateFunction, Alias]()

  override def apply(plan: LogicalPlan): LogicalPlan = {
    plan transform {
      // canOptimize refills the shared fields just before doOptimize reads them for the same node.
      case agg: Aggregate if sessionState.conf.cubeEnabled && canOptimize(agg) =>
        doOptimize(agg)
    }
  }

  private def canOptimize(agg: Aggregate): Boolean = {
    matchedCubes.clear()
    aggExprMap.clear()

    oriAggTriple = extractFromAgg(agg)
    if (oriAggTriple.isEmpty) return false
    // doOptimize rewrites count(1) alone; other counts run without the cube.
    if (oriAggTriple.get._2.exists(_.collectFirst {
      case Count(args) if args.mkString(",") != "1" => true
    }.isDefined)) return false
    // cubeAgg is the Aggregate a cube was built from, and cubeTbl is the table holding its result;
    // a cube definition with an unsupported shape yields None and never matches.
    sessionState.listCubes().exists {
      case (cubeAgg, cubeTbl) =>
        val cubeAggTriple = extractFromAgg(cubeAgg)
        val hit = isMatched(oriAggTriple, cubeAggTriple, cubeTbl)
        if (hit) {
          matchedCubes += Tuple2(cubeAgg, cubeTbl)
        }
        hit
    }
  }

  /**
   * Example: select a, sum(b) as s, max(c) from t group by a gives ([a], [s, max(c)], t), while
   * sum(b) + 1 as x gives None because that aggregate is not directly under an Alias.
   */
  private def extractFromAgg(agg: Aggregate): Option[AggTriple] = {
    val (groupingExprs, aggExprs, plan) = (agg.groupingExpressions, agg.aggregateExpressions, agg.child)
    // only handle plan whose child is LogicalRelation or MetastoreRelation for now
    val valid = plan match {
      case _: LogicalRelation => true
      case _: MetastoreRelation => true
      case Filter(_, _: LogicalRelation) => true
      case Filter(_, _: MetastoreRelation) => true
      case _ => false
    }
    if (!valid) return None

    // grouping expression can only be NamedExpression
    if (groupingExprs.exists(!_.isInstanceOf[NamedExpression])) return None

    // Plain grouping columns in the select list contain no AggregateExpression and are dropped
    // here.
    val aggExprsNoGrouping = aggExprs.filter(isAggExpr)
    val aggExprToHandle = aggExprsNoGrouping.filter {
      case Alias(aggExpr: AggregateExpression, _) =>
        aggExpr.aggregateFunction match {
          case Count(_) if !aggExpr.isDistinct => true
          case Sum(_) => true
          case Min(_) => true
          case Max(_) => true
          case _ => false
        }
      case _ => false
    }.asInstanceOf[Seq[Alias]]

    // Any aggregate item the filter above left out, such as a distinct or nested aggregate,
    // rejects the whole Aggregate.
    if (aggExprToHandle.length != aggExprsNoGrouping.length) return None

    Some(groupingExprs.asInstanceOf[Seq[NamedExpression]], aggExprToHandle, plan)
  }

  private def isAggExpr(expr: NamedExpression): Boolean = {
    expr.collectFirst { case _: AggregateExpression => true }.isDefined
  }

  /**
   * Example: a query grouped by a passes against a cube grouped by a, b, since rolling the cube's
   * groups up by a still gives the right sums, counts, mins and maxes.
   */
  private def isMatched(oriAggTriple: Option[AggTriple],
      cubeAggTriple: Option[AggTriple], cubeTbl: LogicalPlan): Boolean = {
    if (oriAggTriple.isEmpty || cubeAggTriple.isEmpty) return false
    val (lGroupingExprs, lAggExprs, lLogicPlan) = oriAggTriple.get
    val (rGroupingExprs, rAggExprs, rRelation) = cubeAggTriple.get

    // table relation of cube should be either LogicalRelation or MetastoreRelation
    rRelation match {
      case _: LogicalRelation =>
      case _: MetastoreRelation =>
      case _ => return false
    }
    // table relation, grouping expression and aggregate expression should be matched
    val sameRelation = lLogicPlan match {
      case _: LogicalRelation | _: MetastoreRelation => lLogicPlan.sameResult(rRelation)
      case Filter(_, plan) => {
        val rEqual =  plan.sameResult(rRelation)
        // in case table are the same but filter out different data,
        // filter condition attributes of original table must belong to that of cube table
        val attrContain = getAllNamedExprName(lLogicPlan.asInstanceOf[Filter].condition).toSet
          .subsetOf(cubeTbl.asInstanceOf[LogicalRelation].output.map(attr => attr.name).toSet)
        rEqual && attrContain
      }
    }
    // Compared by name, so query grouping names {a} fit cube grouping names {a, b}, but {a, c}
    // does not.
    val groupingExprsMatch = lGroupingExprs.map(_.name).toSet.subsetOf(rGroupingExprs.map(_.name).toSet)
    // This is evaluated together with the two checks above, so equalsAggExpr can record pairings
    // into aggExprMap even for a cube that fails on relation or grouping.
    val aggExprsMatch = lAggExprs.forall{
      lAggExpr => rAggExprs.exists(rAggExpr => equalsAggExpr(lAggExpr, rAggExpr))
    }

    sameRelation && groupingExprsMatch && aggExprsMatch
  }

  private def getAllNamedExprName(expr: Expression): Seq[String] = {
    expr.collect{
      case e: NamedExpression => e.name
    }
  }

  /**
   * Two aggregates match when their function names and their SQL renderings, including the
   * distinct flag, are equal, for example sum(b) and sum(b); each match stores the query function
   * with the cube's Alias.
   */
  private def equalsAggExpr(lExpr: Expression, rExpr: Expression): Boolean = (lExpr, rExpr) match {
    case (lAlias@Alias(lAggExpr: AggregateExpression, _),
          rAlias@Alias(rAggExpr: AggregateExpression, _)) => {
      val aggFuncMatch = lAggExpr.aggregateFunction.prettyName == rAggExpr.aggregateFunction.prettyName
      val sqlMatch = lAggExpr.aggregateFunction.sql(lAggExpr.isDistinct) ==
        rAggExpr.aggregateFunction.sql(rAggExpr.isDistinct)
      if (aggFuncMatch && sqlMatch) {
        logInfo(s"Aggregate matched, original aggExpr: "
          + s"${lAggExpr.aggregateFunction.sql(lAggExpr.isDistinct)}"
          + s" cube aggExpr: ${rAggExpr.aggregateFunction.sql(rAggExpr.isDistinct)}")
        // Overwrites any pairing stored for the same function by an earlier check.
        aggExprMap += (lAggExpr.aggregateFunction -> rAlias)
        true
      } else false
    }
    case _ => false
  }

  /**
   * Reads oriAggTriple, matchedCubes and aggExprMap without checks, so canOptimize must have just
   * returned true for oriAgg.
   */
  private def doOptimize(oriAgg: Aggregate): Aggregate = {
    // 1. get all useful info
    val (_, oriAggExprs, oriLogicalPlan) = oriAggTriple.get
    val matchedCubeTbl = matchedCubes(0)._2

    val oriRelation = oriLogicalPlan match {
      case Filter(_, plan) => plan
      case _ => oriLogicalPlan
    }
    // Cube table columns are mapped by name to the query table's attributes, with null for a name
    // the query table lacks.
    val oriTblAttrMap = oriRelation.output.map(attr => attr.name -> attr).toMap
    val attrMap = matchedCubeTbl.output.map{
      attr => attr.name -> (if (oriTblAttrMap.contains(attr.name)) oriTblAttrMap(attr.name) else null)
    }.toMap
    // for attributes in matched cube add origin table belonging, for later privilege check
    val matchedCubeAgg = matchedCubes(0)._1.transformAllExpressions {
      case a: AttributeReference => attrMap.getOrElse(a.name, a)
    }

    // 2. transform aggExprs
    val newAggExprs = oriAggExprs.map(_.transform {
      // count(1) becomes the sum of the cube's count column; cube counts 3 and 4 for one group
      // give 7. canOptimize lets no other Count argument through.
      case a@Count(args) if aggExprMap.contains(a) => args.mkString(",") match {
        case "1" => Sum(aggExprMap(a).toAttribute)
        case _ => throw new SparkException("Distinct count is unsupported for cube optimization")
      }
      // A sum of per-group cube sums equals the overall sum. For a decimal column, the new
      // reference keeps the alias's name and exprId but takes the data type of the cube sum's
      // input column.
      case a@Sum(child) if aggExprMap.contains(a) => {
        val alias = aggExprMap(a)
        a.copy(alias match {
          case Alias(cubeAggExpr: AggregateExpression, _) => cubeAggExpr.aggregateFunction match {
            case cubeSum@Sum(aChild: AttributeReference) => aChild.dataType match {
              case d: DecimalType => AttributeReference(alias.name, d, cubeSum.nullable,
                alias.metadata)(alias.exprId, alias.qualifier, alias.isGenerated)
              case _ => alias.toAttribute
            }
            case _ => alias.toAttribute
          }
          case _ => alias.toAttribute
        })
      }
      // The minimum of the cube minimums, and the maximum of the maximums, equals the overall
      // value, so only the argument changes.
      case a@Min(child) if aggExprMap.contains(a) => a.copy(aggExprMap(a).toAttribute)
      case a@Max(child) if aggExprMap.contains(a) => a.copy(aggExprMap(a).toAttribute)
    }).asInstanceOf[Seq[NamedExpression]]
    // The original select list, in its order and with its aliases, with each aggregate rewritten.
    val newOutputExprs = oriAgg.aggregateExpressions.map {
      e => newAggExprs.find(_.exprId == e.exprId).getOrElse(e)
    }

    // 3. rewrite oriAgg
    val newTbl = matchedCubeTbl.asInstanceOf[LogicalRelation].copy(
      expectedOutputAttributes = Option(matchedCubeAgg.output))
    // These are the column names the privilege check needs: the grouping names plus each cube
    // column that the rewritten aggregates read, such as s in sum(s).
    val aggCols = oriAgg.groupingExpressions.filter(e => e.isInstanceOf[NamedExpression])
      .map(_.asInstanceOf[NamedExpression].name) ++ newAggExprs.flatMap {
        e => getAllNamedExprName(e.asInstanceOf[Alias].child)
      }

    // Filter columns are also read from the cube table, because the filter is kept above it.
    val filterCols = oriLogicalPlan match {
      case Filter(condition, plan) => getAllNamedExprName(condition)
      case _ => Nil
    }

    if (!cubePrivCheck(newTbl, aggCols ++ filterCols)) {
      logInfo("Missing privileges for matched cube, don't do cube optimization.")
      oriAgg
    } else {
      // These cases mirror the child shapes that extractFromAgg accepts; a Filter keeps its
      // original condition, now evaluated over the cube table.
      oriAgg match {
        case Aggregate(_, _, _: LogicalRelation) | Aggregate(_, _, _: MetastoreRelation) =>
          oriAgg.copy(aggregateExpressions = newOutputExprs, child = newTbl)
        case Aggregate(_, _, Filter(_, _: LogicalRelation))
             | Aggregate(_, _, Filter(_, _: MetastoreRelation)) =>
          val newFilter = oriAgg.child.asInstanceOf[Filter].copy(child = newTbl)
          oriAgg.copy(aggregateExpressions = newOutputExprs, child = newFilter)
      }
    }
  }

  /**
   * Table-level select privilege is enough on its own. Otherwise each distinct needed column needs
   * column-level select, and an empty list passes. Example: needCols a, s, a checks a and s once
   * each.
   */
  private def cubePrivCheck(tblRelation: LogicalRelation, needCols: Seq[String]): Boolean = {
    val aclInterface = sessionState.asInstanceOf[HiveSessionState].aclInterface
    val tblIdent = tblRelation.catalogTable.
      getOrElse(throw new SparkException("CatalogTable dosen't exist for cube")).identifier
    // An identifier without a database is checked under the name "cubes".
    val dbName = tblIdent.database.getOrElse("cubes")
    val tblName = tblIdent.table

    val tblPriv = aclInterface.checkPrivilege(Set(new PrivObject(ObjectType.TABLE, dbName, tblName, null,
      Set(PrivType.SELECT_NOGRANT))))
    tblPriv || needCols.distinct.forall {
      colName => aclInterface.checkPrivilege(Set(new PrivObject(ObjectType.COLUMN, dbName, tblName, colName,
        Set(PrivType.SELECT_NOGRANT))))
    }
  }

}
