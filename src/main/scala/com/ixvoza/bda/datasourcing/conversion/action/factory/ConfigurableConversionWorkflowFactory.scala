/*
 * Builds a ConversionWorkflow by creating each of its five actions through reflection, from a
 * simple class name in the impl package. make takes the read, transform and write names from the
 * configured action and uses fixed names for metrics and commit. A name that cannot be
 * instantiated, or that yields an object of none of the five action types, falls back to the
 * default instance passed with it.
 */
package com.ixvoza.bda.datasourcing.conversion.action.factory

import com.ixvoza.bda.datasourcing.conversion.action._
import com.ixvoza.bda.datasourcing.conversion.action.entity.ConversionWorkflow
import com.ixvoza.bda.datasourcing.conversion.action.impl._
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversionAction
import org.slf4j.LoggerFactory
import scaldi.Injector

class ConfigurableConversionWorkflowFactory()(implicit val injector: Injector)
  extends ConversionWorkflowFactory {

  private val logger = LoggerFactory.getLogger(getClass)

  override def make(configurationConversionAction: ConfigurationConversionAction) = {
    ConversionWorkflow(
      getActionOrDefault(configurationConversionAction.readAction.name, new ReadFromCsvAction()).asInstanceOf[ReadAction],
      getActionOrDefault(configurationConversionAction.transformAction.name, new BasicConversionAction()).asInstanceOf[ConversionAction],
      getActionOrDefault(configurationConversionAction.writeAction.name, new WriteToParquetAction()).asInstanceOf[WriteAction],
      getActionOrDefault("DefaultMetricsAction", new DefaultMetricsAction()).asInstanceOf[MetricsAction],
      getActionOrDefault("BasicCommitAction", new BasicCommitAction()).asInstanceOf[CommitAction]
    )
  }

  /**
   * Passes the instance through only when it implements one of the action traits; the None from a
   * failed lookup and any other class both end in the default branch, so no error is raised.
   */
  private def getActionOrDefault(actionName: String, defaultAction: Any) = {
    getActionInstance(actionName) match {
      case action: ReadAction => action
      case action: ConversionAction => action
      case action: WriteAction => action
      case action: MetricsAction => action
      case action: CommitAction => action
      case _ => defaultAction
    }
  }

  // Instantiates an action from the impl package by its simple class name, or None when that fails
  private def getActionInstance(actionName: String): Any = {
    val actionClassName = s"com.ixvoza.bda.datasourcing.conversion.action.impl.$actionName"
    try {
      val actionClass = Class.forName(actionClassName)
      // getConstructor() needs a public no-argument constructor, so a class without one is caught
      // below and treated like a missing class.
      val actionConstructor = actionClass.getConstructor()
      actionConstructor.newInstance()
    } catch {
      case ex: Exception =>
        logger.info(s"Unable to create a action with name [$actionName]")
        None
    }
  }

}
