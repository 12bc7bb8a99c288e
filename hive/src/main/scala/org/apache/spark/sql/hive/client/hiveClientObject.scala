/*
 * Holds one mutable, untyped reference that starts as null.
 */
package org.apache.spark.sql.hive.client

private[hive] class hiveClientObject {
  var hiveClient: Any = null
}
