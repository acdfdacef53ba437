/*
 * Runs the gpg command-line tool to sign, clear-sign, sign and encrypt, encrypt or decrypt a file.
 * Each public method first checks that the file exists, then hands its arguments to runGnuPG.
 * runGnuPG starts gpg and reads stdout and stderr on two ProcessStreamReader threads. It writes
 * the passphrase to stdin when one is given, waits for gpg and the readers to finish, and then
 * throws if gpg exits with a non-zero code.
 */
package com.ixvoza.bda.datasourcing.security

import java.io.{BufferedWriter, IOException, OutputStreamWriter}
import java.nio.file.{Files, Paths}

import org.slf4j.LoggerFactory

import scaldi.Injectable
import scala.util.{Failure, Success, Try}
import com.ixvoza.bda.datasourcing.utils.ProcessStreamReader

class GPGSecurityHelper extends Injectable {
  private val logger = LoggerFactory.getLogger(getClass)
  private val kGnuPGCommand = "/usr/bin/gpg"
  // Each passphrase goes to gpg on its standard input (--passphrase-fd 0), never in its arguments.
  def sign(gpgFilename: String, passPhrase: String): Unit = {
    checkFileExist(gpgFilename)
    runGnuPG(Seq("--passphrase-fd", "0", "--sign", gpgFilename), Some(passPhrase))
  }

  def clearSign(gpgFilename: String, passPhrase: String): Unit = {
    checkFileExist(gpgFilename)
    runGnuPG(Seq("--passphrase-fd", "0", "--clearsign", gpgFilename), Some(passPhrase))
  }

  def signAndEncrypt(gpgFilename: String, keyID: String, passPhrase: String): Unit = {
    checkFileExist(gpgFilename)
    runGnuPG(Seq("-r", keyID, "--passphrase-fd", "0", "-se", gpgFilename), Some(passPhrase))
  }
  def encrypt(gpgFilename: String, keyID: String): Unit = {
    checkFileExist(gpgFilename)
    runGnuPG(Seq("-r", keyID, "--encrypt", gpgFilename), None)
  }

  /** passPhrase is the path of the file that holds the passphrase (task parameter passPhraseFile). */
  def decrypt(gpgFilename: String, passPhrase: String): Unit ={
    checkFileExist(gpgFilename)
    // The output name drops every ".gpg" in the input name, so "data.csv.gpg" becomes "data.csv"
    // and "a.gpg.b.gpg" becomes "a.b". No passphrase goes to stdin here.
    runGnuPG(Seq("--output", gpgFilename.replace(".gpg",""), "--passphrase-file", passPhrase, "--decrypt", gpgFilename), None)
  }
  private def runGnuPG(commandArgs: Seq[String], passPhrase: Option[String]): Unit = {
    // The array form gives each argument to exec on its own, so a file name with spaces stays a
    // single argument. --batch with loopback pinentry lets gpg take a passphrase without an
    // interactive prompt.
    val command = (Seq("gpg", "--batch", "--pinentry-mode", "loopback") ++ commandArgs).toArray
    val fullCommand = command.mkString(" ")
    // the passphrase is masked before the command is logged
    val loggedCommand = passPhrase.filter(_.nonEmpty).fold(fullCommand)(secret => fullCommand.replace(secret, "****"))
    logger.info(s"GPG Command $loggedCommand")
    Try(Runtime.getRuntime.exec(command)) match {
      case Success(process: Process) =>
        val psr_stdout = new ProcessStreamReader(process.getInputStream)
        val psr_stderr = new ProcessStreamReader(process.getErrorStream)
        psr_stdout.start()
        psr_stderr.start()
        if (!passPhrase.isEmpty) {
          writeInputCommandToProcess(passPhrase, process)
        }

        joinThreadsAndWait(process, psr_stdout, psr_stderr)

        // This runs only after both readers have joined, so the stderr text placed in the
        // exception is complete.
        logOrThrowReturnStatus(process, psr_stdout, psr_stderr)

      case Failure(ex) =>
        logger.error(s"Unable to start GPG Process ${ex.getMessage}")
        throw ex
    }

  }

  private def joinThreadsAndWait(process: Process, psr_stdout: ProcessStreamReader, psr_stderr: ProcessStreamReader): Unit = {
    try {
      // The readers are joined after gpg exits, once its output streams have ended.
      process.waitFor()
      psr_stdout.join()
      psr_stderr.join()
    }
    catch {
      case e: InterruptedException =>
        logger.error(s"Exception at waitfor! ${e.getMessage}", e)
        throw e
    }
  }
  private def writeInputCommandToProcess(inputString: Option[String], process: Process): Unit = {
    if (!inputString.isEmpty) {
      // Closing stdin in finally marks the end of input for gpg. A failed write is only logged, so
      // gpg then reports the problem through its exit code.
      val out = new BufferedWriter(new OutputStreamWriter(process.getOutputStream))
      try {
        out.write(inputString.get)

      }
      catch {
        case e: IOException =>
          logger.error(s"Unable to write command to  GPG Process ${e.getMessage}", e)

      } finally {
        out.close()
      }

    }

  }

  private def logOrThrowReturnStatus(process: Process, psr_stdout: ProcessStreamReader, psr_stderr: ProcessStreamReader): Unit = {
    // A failure to read the exit value is only logged, and the method then returns without
    // throwing.
    Try(process.exitValue()) match {
      case Success(gpg_exitCode) =>
        if (gpg_exitCode != 0) {
          logger.error(s"Unsuccessful ran gpg command ${psr_stderr.getString}")
          throw new Exception(psr_stderr.getString)
        }
        else {
          logger.info(s"Successful ran gpg command ${psr_stdout.getString}")
        }

      case Failure(_) =>
        logger.warn("Unable to read exitValue")
    }
  }

  private def checkFileExist(gpgFilename: String): Unit = {
    if (!Files.exists(Paths.get(gpgFilename)))
      // The message does not include the missing path.
      throw new IOException("File not found")
  }
}
object GPGSecurityHelper {
  def apply = new GPGSecurityHelper
}
