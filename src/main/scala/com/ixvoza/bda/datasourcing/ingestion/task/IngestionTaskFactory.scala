/*
 * Creates an ingestion task by reflection from its configured name. It returns None instead of
 * throwing when the class is missing, has no matching constructor, fails while being built, or is
 * not an IngestionTask.
 */
package com.ixvoza.bda.datasourcing.ingestion.task

import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationIngestionTask
import scaldi.Injector
import org.slf4j.LoggerFactory

class IngestionTaskFactory(implicit inj: Injector) {

  private val logger = LoggerFactory.getLogger(this.getClass)

  def getTaskInstance(taskConfiguration: ConfigurationIngestionTask): Option[IngestionTask] = {
    // Task implementations are looked up by their simple class name in the impl package
    val taskClassName = s"com.ixvoza.bda.datasourcing.ingestion.task.impl.${taskConfiguration.getTaskName}"
    try {
      val taskClass = Class.forName(taskClassName)
      // The class needs a public constructor taking exactly (ConfigurationIngestionTask,
      // Injector). A curried Scala constructor with an implicit Injector also compiles to this
      // shape.
      val taskConstructor = taskClass.getConstructor(classOf[ConfigurationIngestionTask], classOf[Injector])
      val taskInstance = taskConstructor.newInstance(taskConfiguration, inj)
      taskInstance match {
        case ingestionTask: IngestionTask => Some(ingestionTask)
        case _ => None
      }
    } catch {
      case t: Exception => {
        logger.error(s"Can not create task=[${taskConfiguration.getTaskName}] because of exception=[${t.getMessage}]", t)
        None
      }
    }
  }
}
