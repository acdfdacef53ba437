package com.ixvoza.bda.datasourcing.anonymisation

import java.util

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.file.LocalFileManager
import com.ixvoza.bda.datasourcing.utils.ConfigurationPropertiesReader
import com.renralia.securedata.enterprise.{FPE, LibraryContext}
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.collection.mutable.{ListBuffer, Map}

/**
  * Singleton class which prepares Anonymiser object which allows application
  * to work with data anonymisation/pseudonymisation objects provided by Voltage FPE API
  */
object PrepareBasicAnonymiser {
  private val logger = LoggerFactory.getLogger(getClass)

  /**
    * Map which allows program to easily get the proper fpe class object by getting
    * anonymisation type as a key
    */
  private val fpeObjects: Map[String, FPE]  = Map[String, FPE]()

  /**
    * API library context for initiating fpe objects that will be
    * used for anonymization/pseudonymization
    **/
  private val libCtx: LibraryContext = VoltageApiLibraryContextLoader.getInstance.getLibraryContext

  /**
    * Variable which stores the unique configuration keys, which allows the program
    * to verify if specific anonymiser was already initialized with this specific configuration
    */
  private val keysConfigurationsInitialized: mutable.Set[String] = mutable.Set[String]()

  /**
    * Properties file, which stores the credentials of the FPE API user that allows program to
    * connect with Voltage FPE API
    */
  private val fileManager = new LocalFileManager
  val configFileName = "user_credentials.properties"
  /**
   * The credentials file in the working directory wins; otherwise it is read from the filesystem
   * root.
   */
  val configFilePath = if (fileManager.checkIfExists(configFileName)) "./" else "/"

  private val userCredentialProperties: util.Properties = ConfigurationPropertiesReader
    .getPropertiesFromFile(Option(configFilePath + configFileName))

  private val username = userCredentialProperties.getProperty("user.name")
  private val password = userCredentialProperties.getProperty("password")

  /**
    * Public method which allows to initialize anonymiser
    *
    * @param configuration Data conversion configuration object which contains field actions, which
    *                      indicate which field should be anonymised in which way
    * @return Anonymiser singleton class object
    */
  def apply(configuration: ConfigurationConversion): PrepareBasicAnonymiser.type = {
    // This check runs without the lock. initFpeObjects checks again under synchronized, so two
    // threads cannot build the same configuration twice.
    if (!isConfigurationAlreadyInitialized(configuration)) initFpeObjects(configuration)
    this
  }

  private def isConfigurationAlreadyInitialized(configuration: ConfigurationConversion): Boolean = {
    keysConfigurationsInitialized.contains(configuration.getCompositeKey)
  }

  /**
   * This returns the live shared map, so callers see FPEs added by later configurations.
   */
  def accessFpeObjects(): mutable.Map[String, FPE] = fpeObjects

  private def fpeGenerate(identity: String): Unit = {
    // Only the part of the identity from index 10 on picks the format: "bdpranonukmsisdn" gives
    // "msisdn", which maps to AUTO. Identities of 10 characters or fewer give an empty string and
    // also get AUTO.
    val identityMethodStartPosition = 10
    val identityMethodEndPosition = identity.length
    val formatName = identity.slice(identityMethodStartPosition, identityMethodEndPosition) match {
      case "datetime" => "bdprfrdatetime"
      case "time" => "bdprfrtime"
      case _ => "AUTO"
    }

    logger.debug(s"Building fpeObject for anonymisation method $identity")
    fpeObjects(identity) = libCtx
      .getFPEBuilder(formatName)
      .setIdentity(identity)
      .setUsernamePassword(username, password)
      .build()
  }

  private def initFpeObjects(dataConversionConfiguration: ConfigurationConversion) = synchronized {
    if (!isConfigurationAlreadyInitialized(dataConversionConfiguration)) {
      keysConfigurationsInitialized.add(dataConversionConfiguration.getCompositeKey)

      val anonMethodsListBuffer = ListBuffer[String]()

      dataConversionConfiguration.fieldActions.foreach(
        fieldActionElement => if (fieldActionElement.actionParameter == "anonymise") {
          anonMethodsListBuffer += fieldActionElement.actionMethod
        }
      )

      // Methods that are always initialised, whatever the configuration
      anonMethodsListBuffer += "bdpranonukmsisdn"
      anonMethodsListBuffer += "bdpranonukid"

      // distinct and filterNot stop an FPE that another configuration already built from being
      // rebuilt and replaced.
      anonMethodsListBuffer.toList
        .distinct
        .filterNot(fpeObjects.contains)
        .foreach(fpeGenerate)
    }
  }

  private def closeConnection(fpeObjects: mutable.Map[String, FPE]) : Unit = {
    // FPE objects are deleted before the library context they were built from.
    for ((_, value) <- fpeObjects) value.delete()
    libCtx.delete()
    logger.debug("Deleting anonymiser voltage API library context")
  }

  // Native Voltage resources are released only when the JVM shuts down. Nothing else deletes them.
  sys addShutdownHook {
    closeConnection(fpeObjects)
  }
}
