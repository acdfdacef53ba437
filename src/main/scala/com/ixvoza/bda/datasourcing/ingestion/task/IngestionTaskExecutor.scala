/*
 * Runs the enabled configured ingestion tasks in order, feeding each task's returned context into
 * the next and returning the last context reached. Each run is bracketed by start and end events
 * on the injected publisher. A stop-on-failure task with an unsuccessful result halts the rest.
 * Any exception is logged and swallowed instead of propagating.
 */
package com.ixvoza.bda.datasourcing.ingestion.task

import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.types.{EndExecutingIngestionTask, StartExecutingIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationIngestionTask
import org.slf4j.{Logger, LoggerFactory}
import scaldi.{Injectable, Injector, Module}

class IngestionTaskExecutor(implicit inj: Injector = new Module {})
  extends Injectable {
  private val logger: Logger = LoggerFactory.getLogger(getClass)
  private val ingestionTaskFactory: IngestionTaskFactory = inject[IngestionTaskFactory]

  private val eventPublisher: SequentialEventPublisher = inject[SequentialEventPublisher]

  def executeTasks(ingestionTasks: List[ConfigurationIngestionTask], ingestionTaskContext: Option[IngestionTaskContext]): Option[IngestionTaskContext] = {
    var taskExecutionContext = ingestionTaskContext
    try {
      var isToContinueExecute = true
      for (task <- ingestionTasks.filter(ingestionTask => ingestionTask.enabled)) {
        // once a stop-on-failure task fails, the remaining tasks are skipped
        if (isToContinueExecute) {
          eventPublisher.triggerEvent(StartExecutingIngestionTask())
          // The .get throws when the factory returns no instance for this task; the catch below
          // turns that into a log entry.
          val taskInstance = ingestionTaskFactory.getTaskInstance(task).get
          taskExecutionContext = taskInstance.execute(taskExecutionContext, task.integrityChecker)
          eventPublisher.triggerEvent(EndExecutingIngestionTask())

          // This check runs after the end event, so the end event fires even for a failing task.
          if (taskInstance.stopOnFailure && !taskExecutionContext.getOrElse(new EmptyIngestionTaskContext()).isSuccess) {
            isToContinueExecute = false
            logger.error(s"Task [${task.getTaskName}] failed. Stopping executing tasks for this data flow.")
          }
        }
      }
    } catch {
      case e: Exception =>
        logger.error(s"Error executing tasks=[${ingestionTasks.map(_.taskName).mkString(",")}]", e)

    }
    // After an exception, this is the context from the last task that finished, or the input
    // context if none did.
    taskExecutionContext
  }

}
