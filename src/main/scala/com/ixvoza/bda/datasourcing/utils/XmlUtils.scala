package com.ixvoza.bda.datasourcing.utils

import java.io.{File, FileWriter}
import java.nio.file._
import java.nio.file.attribute.BasicFileAttributes
import javax.xml.parsers.SAXParserFactory

import com.ixvoza.bda.datasourcing.file.LocalFileManager
import org.apache.hadoop.fs.Path

import scala.xml._
import scala.xml.transform.{RewriteRule, RuleTransformer}

object XmlUtils {

  def copyDataFlowConfigurations(sourcePath: String, destinationFilePath: String): Unit = {
    val localFileManager = new LocalFileManager

    // reading template file
    val templateXmlFile = secureXmlLoader.loadFile(destinationFilePath)

    // remove dataFlows section from template to get base xml skeleton
    val emptyTemplateXmlFile = new RuleTransformer(removeNode).transform(templateXmlFile).head

    val dataFlowsList = new NodeBuffer

    dataFlowsList += <dataFlow name="aaaa"></dataFlow>
    dataFlowsList += <dataFlow name="bbbb"></dataFlow>

    // append buffered data flows information to get data ingestion configuration file
    val destinationXmlFile = add(emptyTemplateXmlFile, <dataFlows>
      {dataFlowsList}
    </dataFlows>)

    val wideCharacters = 80
    val characterIndentation = 2
    val prettyPrinter = new PrettyPrinter(wideCharacters, characterIndentation)

    localFileManager.deleteFile(destinationFilePath)
    localFileManager.writeToFile(new Path(destinationFilePath), prettyPrinter.format(destinationXmlFile))
  }

  case class IngestionConfiguration(verbose: Boolean, debugMode: Boolean, properties: Map[String, String])

  /*
   * Creating a rewrite rule to later remove dataFlows node and its children from the template xml
   */
  val removeNode = new RewriteRule {
    override def transform(node: Node): NodeSeq = node match {
      case e: Elem if e.label == "dataFlows" => NodeSeq.Empty
      case _                                => node
    }
  }

  def concatenateIngestionConfigurations(sourcePath: String, destinationFilePath: String,
                                         ingestionConfiguration: IngestionConfiguration): Unit = {

    // creating property nodes from properties map
    val propertiesNodes: Iterable[Elem] = for (prop <- ingestionConfiguration.properties)
      yield <property name={prop._1} value={prop._2}/>

    val xmlParentNodes: Elem = <configuration verbose={ingestionConfiguration.verbose.toString} debugMode={ingestionConfiguration.debugMode.toString}>
      <generalConfiguration>
        <properties>
          {propertiesNodes}
        </properties>
      </generalConfiguration>
    </configuration>

    val dataFlowsList: NodeBuffer = generateDataFlowList(sourcePath)

    if (dataFlowsList.nonEmpty) {
      writeCombinedIngestionXml(destinationFilePath, xmlParentNodes, dataFlowsList, ingestionConfiguration)
    }
  }

  def generateDataFlowList(sourcePath: String): NodeBuffer = {
    val extensionMatcher = FileSystems.getDefault.getPathMatcher("glob:*.xml")
    val dataFlowsList = new NodeBuffer
    // finding all xml files in the directory and sub-directories
    Files.walkFileTree(new File(sourcePath).toPath, new SimpleFileVisitor[java.nio.file.Path] {
      @Override
      override def visitFile(file: java.nio.file.Path, attrs: BasicFileAttributes): FileVisitResult = {
        if (!attrs.isDirectory && extensionMatcher.matches(file.getFileName)) {
          val xmlFile = secureXmlLoader.loadFile(file.toString)
          // appending dataFlow configuration into buffer
          (xmlFile \\ "dataFlow").foreach(dataFlow => dataFlowsList += dataFlow)
        }
        FileVisitResult.CONTINUE
      }
    })
    dataFlowsList
  }

  private def writeCombinedIngestionXml(destinationFilePath: String, xmlParentNodes: Elem, dataFlowsList: NodeBuffer, ingestionConfiguration: IngestionConfiguration): Unit = {
    // append buffered data flows information to get data ingestion configuration file
    val destinationXmlFile = add(xmlParentNodes, <dataFlows>
      {dataFlowsList}
    </dataFlows>)

    val wideCharacters = 80
    val characterIndentation = 2
    val prettyPrinter = new PrettyPrinter(wideCharacters, characterIndentation)

    val content : String = prettyPrinter.format(destinationXmlFile)
    val fileWriter = new FileWriter(destinationFilePath,true)
    try {
      fileWriter.append(content + "\n")
    }
    finally fileWriter.close()
  }

  // appends a child node to an element
  private def add(n: Node, c: Node): Node = n match {
    case elem: Elem => elem.copy(child = elem.child ++ c)
  }

  // xml loader that does not resolve external entities or DTDs
  private def secureXmlLoader = {
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(factory.newSAXParser())
  }

}
