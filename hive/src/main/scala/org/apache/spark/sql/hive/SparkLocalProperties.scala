package org.apache.spark.sql.hive

import java.util.Properties

import org.apache.commons.lang3.SerializationUtils

/**
 * add interface to set local properties
 */
object SparkLocalProperties {
  protected[spark] val localProperties = new InheritableThreadLocal[Properties] {
    // Child threads get a serialized snapshot taken when they are created, not a live view.
    override protected def childValue(parent: Properties): Properties = {
      // Note: make a clone such that changes in the parent properties aren't reflected in
      // the those of the children threads.
      SerializationUtils.clone(parent)
    }

    override protected def initialValue(): Properties = new Properties()
  }

  def setProperty(key: String, value: String): Unit = {
    value match {
      // A null value removes the key, because `Properties` rejects null values.
      case null => localProperties.get().remove(key)
      case _ => localProperties.get().setProperty(key, value)
    }
  }

  def getProperty(key: String): Option[String] = {
    Option(localProperties.get().getProperty(key))
  }

  /**
   * Replaces the current thread's local properties with the given ones.
   */
  def copyProperties(properties: Properties): Unit = {
    // The given object itself is stored, so later changes to it show through.
    localProperties.set(properties)
  }
}
