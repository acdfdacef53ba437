/*
 * Parses command-line options with scopt, splits the semicolon-separated map into a configuration
 * id, file path and configuration type, builds a feed configuration service from the HBase
 * configuration file, and runs a status, enable or disable call on it. Any exception raised after
 * parsing succeeds is logged together with the full argument list and then rethrown. If scopt
 * parsing fails, the process exits with status 1. The service factory is protected, so a subclass
 * can return a different service.
 */
package com.ixvoza.bda.datasourcing.tools

import java.util.UUID

import com.google.common.base.Splitter
import com.ixvoza.bda.datasourcing.exception.UnknownCommandException
import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule
import org.slf4j.LoggerFactory
import scopt.OptionParser

import scala.util.Try

/**
  * The class in charge to parse Feed status management command line parameters and execute the requested command
  * @param arguments the command line arguments
  */
class FeedConfigurationToolRunner(arguments: Array[String]) {
  private val logger = LoggerFactory.getLogger(this.getClass)

  private val serviceName = "FeedConfigurationTool"
  private val headTitle = "Acme Tools to manage feeds' configuration "
  /**
    * scopt parser that handles Feed configuration tool input parameters
    */
  private val commandLineParser = new OptionParser[FeedConfigurationToolCommandLineParameters](serviceName) {
    head(headTitle)
    // All four options are required, so parse returns None when any of them is absent.
    opt[String]('a', "command").required().action( (x, c) =>
      c.copy(command = x) ).text("Command that can be status/enable/disable")
    opt[String]('m', "semicolonSeparatedInputMap").required().action( (x, c) =>
      c.copy(semicolonSeparatedInputMap = x) ).text("Semicolon-separated map of feed configuration parameters")
    opt[String]('h', "hbaseConfigFile").required().action( (x, c) =>
      c.copy(hbaseConfigFile = x) ).text("HBase configuration file")
    opt[String]('u', "user").required().action( (x, c) =>
      c.copy(user = x) ).text("User who triggered the script")
  }

  /**
    * Execute a Feed configuration command via command line
    */
  def run(): Unit = {
    commandLineParser.parse(arguments, FeedConfigurationToolCommandLineParameters()) match {
      case Some(params) => try {
        // Guava splits on ";" and then on "=", so "a=1;b=2" gives {a -> 1, b -> 2}. An entry
        // without "=" or a repeated key throws, and the exception reaches the catch below.
        val inputMap = Splitter.on(";").withKeyValueSeparator("=").split(params.semicolonSeparatedInputMap)
        // A missing or malformed id makes UUID.fromString throw, which ends the command before any
        // service call.
        val configurationId = UUID.fromString(inputMap.get(FeedConfigurationInputMapKey.CONFIGURATION_ID.toString))
        // Returns null when the key is absent, and this value is not checked.
        val filePath = inputMap.get(FeedConfigurationInputMapKey.FILE_PATH.toString)
        // Any value that is not one of the enumeration's names makes withName throw
        // NoSuchElementException.
        val configurationType = FeedConfigurationType.withName(inputMap.get(FeedConfigurationInputMapKey.TYPE.toString))
        val user = params.user
        val command = params.command
        // The service is built before the command is validated, so an unknown command still
        // constructs it.
        val service = createFeedConfigurationService(params.hbaseConfigFile)
        // Replaces withName's NoSuchElementException with a domain exception that names the bad
        // command.
        Try(FeedConfigurationToolCommand.withName(command)) getOrElse {
          throw new UnknownCommandException("Unknown command: " + command)
        } match {
          // The status is only logged and is not returned to the caller.
          case FeedConfigurationToolCommand.STATUS =>
          logger.info(s"Retrieving status for configuration with configurationId=$configurationId and filePath=$filePath")
          val status = service.status(configurationId, filePath, configurationType)
          logger.info(s"Status for configuration with configurationId=$configurationId and filePath=$filePath is $status")
          case FeedConfigurationToolCommand.ENABLE =>
            logger.info(s"Enabling configuration with configurationId=$configurationId, filePath=$filePath, configurationType=$configurationType. The triggering user is user=$user")
            service.enable(configurationId, filePath, configurationType, user)
          case FeedConfigurationToolCommand.DISABLE =>
            logger.info(s"Disabling configuration with configurationId=$configurationId, filePath=$filePath, configurationType=$configurationType. The triggering user is user=$user")
            service.disable(configurationId, filePath, configurationType, user)
        }
      } catch {
        case ex: Exception => {
          // The log records the space-joined arguments, and the rethrow lets the caller see the
          // failure.
          logger.error(s"Error executing command with arguments=[${arguments.mkString(" ")}] throwing exception=[${ex.getMessage}]", ex)
          throw ex
        }
      }
      // scopt has already reported the parse error, so this only sets a non-zero exit status.
      case None => System.exit(1)
    }
  }

  /**
    * Factory method to create the FeedConfigurationService.
    */
  protected def createFeedConfigurationService(hbaseConfigFile: String) = {
    new FeedConfigurationService()(new FeedConfigurationServiceModule(Some(hbaseConfigFile)))
  }

}
