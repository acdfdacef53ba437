package com.ixvoza.bda

import java.io.File
import java.nio.file.{Files, Paths}

/** Runs a main class of the test classpath in a fresh JVM (local Spark master) in a working directory. */
object ChildJvm {
  def run(directory: File, mainClass: String, arguments: String*): Int = {
    val classpath = sys.props.getOrElse("surefire.test.class.path", sys.props("java.class.path"))
    val opens = new String(Files.readAllBytes(Paths.get("scripts/java-opens"))).trim.split("\\s+").toSeq
    val command = Seq(s"${sys.props("java.home")}/bin/java") ++ opens ++
      Seq("-Dspark.master=local[2]", "-Dspark.ui.enabled=false", "-cp", classpath, mainClass) ++ arguments
    new ProcessBuilder(command: _*).directory(directory).redirectErrorStream(true)
      .redirectOutput(new File(directory, s"$mainClass.log")).start().waitFor()
  }
}
