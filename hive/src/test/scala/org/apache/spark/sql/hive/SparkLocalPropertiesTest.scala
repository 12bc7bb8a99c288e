/*
 * Checks three behaviours of `SparkLocalProperties`: a null value removes a key, `copyProperties`
 * replaces the whole set, and a thread keeps the values present when it was constructed.
 */
package org.apache.spark.sql.hive

import java.util.Properties

import org.junit.Assert.assertEquals
import org.junit.Test

class SparkLocalPropertiesTest {

  @Test
  def setRemoveAndReplace(): Unit = {
    SparkLocalProperties.setProperty("queue", "etl")
    assertEquals(Some("etl"), SparkLocalProperties.getProperty("queue"))
    SparkLocalProperties.setProperty("queue", null)
    assertEquals(None, SparkLocalProperties.getProperty("queue"))

    SparkLocalProperties.setProperty("queue", "etl")
    val properties = new Properties()
    properties.setProperty("pool", "bi")
    SparkLocalProperties.copyProperties(properties)
    assertEquals(Some("bi"), SparkLocalProperties.getProperty("pool"))
    assertEquals(None, SparkLocalProperties.getProperty("queue"))
  }

  @Test
  def childThreadGetsASnapshot(): Unit = {
    SparkLocalProperties.setProperty("queue", "etl")
    var seen: Option[String] = None
    // The thread is constructed before the value becomes adhoc, so it must still read etl, even
    // though it only reads after the change.
    val child = new Thread(() => seen = SparkLocalProperties.getProperty("queue"))
    SparkLocalProperties.setProperty("queue", "adhoc")
    child.start()
    child.join()
    assertEquals(Some("etl"), seen)
  }
}
