/*
 * Parses the command-line arguments and runs the application; bad arguments end with exit code 64,
 * an unrecoverable situation prints its message in red and exits with 1, and any other failure is
 * logged and rethrown.
 */
package com.amazon.ws.emr.hadoop.fs.cli

import com.amazon.ws.emr.hadoop.fs.cli.options.{InvalidProgramArgumentsException, ProgramOptionsParser}
import com.typesafe.scalalogging.slf4j.StrictLogging

// Main class invoked when the script is run
object Program extends StrictLogging {

  def main(args: Array[String]): Unit = {
    try {
      val options = ProgramOptionsParser.parse(args)
      val application = new EmrFsApplication(options)
      application.run()

    } catch {
      case e: InvalidProgramArgumentsException =>
        // Exit code for invalid command-line usage
        System.exit(64)

      case e: UnrecoverableSituationException =>
        val ANSI_RED = "\u001B[31m"
        val ANSI_RESET = "\u001B[0m"

        // Printed on standard output, not logged, so the user sees only the message without a
        // stack trace.
        println(ANSI_RED + e.getMessage + ANSI_RESET)
        System.exit(1)

      case e: Throwable =>
        logger.error("uncaught exception in main application thread")
        throw e
    }
  }
}
