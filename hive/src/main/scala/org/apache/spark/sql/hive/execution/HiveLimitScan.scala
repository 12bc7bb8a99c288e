/*
 * Runs a SQL string through the metadataHive client of the session state and turns each returned
 * text line into a Spark Row. The session state must be a HiveSessionState, or the cast throws
 * ClassCastException. The output attributes serve as both the result schema and the type of each
 * tab-separated column. Each field is parsed by the data type at its position.
 */
package org.apache.spark.sql.hive.execution

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.LeafNode
import org.apache.spark.sql.execution.command.RunnableCommand
import org.apache.spark.sql.hive.HiveSessionState
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SparkSession}

case class HiveLimitScan(sql: String, override val output: Seq[Attribute])
        extends LeafNode with RunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Field i of every line is parsed with dataTypes(i), so a line with more fields than output
    // columns throws IndexOutOfBoundsException.
    val dataTypes = output.map(_.dataType)
    // Hive returns each row as tab-separated text; convert every field by its column type
    sparkSession
            .sessionState.asInstanceOf[HiveSessionState]
            .metadataHive
            .runSqlHive(sql)
            .map { str =>
              // A negative limit keeps trailing empty strings, so "a\t\t" yields three fields.
              val elems = str.split("\t", -1)
              elems
                        .zipWithIndex.map { case (elem, index) =>

                  dataTypes(index) match {
                    // Hive prints a null string as the text NULL.
                    case StringType => if (elem.equals("NULL")) null else elem
                    // Outside strings, NULL is matched ignoring case, so null also gives null.
                    // Other text that cannot be parsed throws, e.g. abc as IntegerType throws
                    // NumberFormatException.
                    case BooleanType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.toBoolean
                    case DoubleType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.toDouble
                    case FloatType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.toFloat
                    case ByteType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.toByte
                    case IntegerType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.toInt
                    case LongType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.toLong
                    case ShortType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.toShort
                    case TimestampType =>
                      if (elem.equalsIgnoreCase("NULL")) null else java.sql.Timestamp.valueOf(elem)
                    case BinaryType =>
                      if (elem.equalsIgnoreCase("NULL")) null else elem.getBytes
                    case DateType =>
                      if (elem.equalsIgnoreCase("NULL")) null else java.sql.Date.valueOf(elem)
                    // The pattern matches any precision and scale, and the value keeps the scale
                    // of its text, so 1.50 stays 1.50.
                    case DecimalType() =>
                      if (elem.equalsIgnoreCase("NULL")) null else new java.math.BigDecimal(elem)
                    // Any other type fails the whole command at the first row, while an empty
                    // result returns no rows and raises no error.
                    case other: DataType =>
                      throw new Exception(s"Now LimitScan not support this type{$other}.")
                  }
                }.toSeq
            }.map(Row.fromSeq)
  }

}
