/*
 * Turns the emrfs command-line arguments into a ProgramOptions value using scopt. parse builds a
 * parser and feeds it the arguments, starting from a default ProgramOptions. Each matched option
 * or command returns a modified copy of that value. The parser declares three global options
 * (access key, secret key, verbose) and thirteen subcommands. Each subcommand attaches its own set
 * of child options, built by the small helper methods below. Two checkConfig rules run once all
 * arguments are consumed, and any failure ends as an InvalidProgramArgumentsException.
 */
package com.amazon.ws.emr.hadoop.fs.cli.options

import java.util.concurrent.TimeUnit

import com.amazon.ws.emr.hadoop.fs.cli._
import scopt.OptionDef

object ProgramOptionsParser {

  val optionParser = createOptionParser()

  /**
   * Builds a new parser on each call. scopt returns None when any option, validation or
   * checkConfig rule fails, and that case is turned into an exception, so callers only ever
   * receive a fully parsed ProgramOptions.
   */
  def parse(args: Array[String]): ProgramOptions = {
    val parser = createOptionParser()
    parser.parse(args, ProgramOptions())
      .getOrElse(throw new InvalidProgramArgumentsException("unable to parse options"))
  }

  /**
   * The order of declarations here is the order scopt prints them in the usage text: the header,
   * then the global options, then help, then a blank note, then the commands.
   */
  private def createOptionParser(): scopt.OptionParser[ProgramOptions] = {
    val appName = "emrfs"
    val parser = new scopt.OptionParser[ProgramOptions](appName) {
      head(appName, "1.0")

      opt[String]('a', "access-key") optional() maxOccurs 1 action { (a, c) =>
        c.copy(awsAccessKey = Some(a))
      } text "aws access key"

      opt[String]('s', "secret-key") optional() maxOccurs 1 action { (s, c) =>
        c.copy(awsSecretKey = Some(s))
      } text "aws secret key"

      // Takes an explicit boolean value, e.g. "-v true", rather than acting as a bare flag,
      // because the option type is Boolean.
      opt[Boolean]('v', "verbose") optional() maxOccurs 1 action { (v, c) =>
        c.copy(isVerbose = v)
      } text "verbose console output"

      help("help") text "prints usage"

      note("")

      // Each helper registers one subcommand on this parser as a side effect; the values they
      // return are ignored here.
      createDescribeMetadataCommand(this)
      createSetMetadataCapacityCommand(this)
      createDeleteMetadataCommand(this)
      createCreateMetadataCommand(this)
      createListMetadataCommand(this)
      createDiffCommand(this)
      createDeleteCommand(this)
      createSyncCommand(this)
      createMergeCommand(this)
      createReadSQSCommand(this)
      createDeleteSQSCommand(this)
      createValidateTTLCommand(this)
      createPopulateTTLCommand(this)

      // Runs after parsing. With no subcommand, command stays UnknownCommand and is rejected.
      // Otherwise the credentials must come as a pair: "-a K -s S" and neither option both pass,
      // while "-a K" alone fails because true == false is false.
      checkConfig { c =>
        c.command match {
          case _: UnknownCommand => failure("must specify a command")
          case _ =>
            c.awsAccessKey.isDefined == c.awsSecretKey.isDefined match {
              case false => failure("access key and secret key must be both or neither defined")
              case _ => success
            }
        }
      }

      checkConfig { c =>
        c.command match {
          case DELETE =>
            c.s3Path.isDefined || c.expirationTime.isDefined match {
              case false => failure(s"${DELETE.name} requires either the path argument or time option")
              case _ => success
            }
          case _ => success
        }
      }
    }
    parser
  }

  private def createDescribeMetadataCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    // The action only records which command was chosen. The children block scopes the
    // metadata-name option to this command, so it is accepted only after the command word.
    parser cmd DESCRIBE_METADATA.name action { (_, c) =>
      c.copy(command = DESCRIBE_METADATA)
    } text "describe the properties of a single metadata" children {
      createMetadataNameOption(parser)
    }
  }

  private def createSetMetadataCapacityCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd SET_METADATA_CAPACITY.name action { (_, c) =>
      c.copy(command = SET_METADATA_CAPACITY)
    } text "set the dynamodb capacity for the given metadata" children(
      createMetadataNameOption(parser),
      createReadCapacityOption(parser),
      createWriteCapacityOption(parser)
    )
  }

  private def createDeleteMetadataCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd DELETE_METADATA.name action { (_, c) =>
      c.copy(command = DELETE_METADATA)
    } text "delete the given metadata" children {
      createMetadataNameOption(parser)
    }
  }

  private def createCreateMetadataCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd CREATE_METADATA.name action { (_, c) =>
      c.copy(command = CREATE_METADATA)
    } text "create the given metadata" children(
      createMetadataNameOption(parser),
      createReadCapacityOption(parser),
      createWriteCapacityOption(parser)
    )
  }

  private def createListMetadataCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    // Has no children, so this command accepts no command-specific options.
    parser cmd LIST_METADATA_STORES.name action { (_, c) =>
      c.copy(command = LIST_METADATA_STORES)
    } text "list all the metadatas"
  }

  /**
   * The path argument is mandatory here: minOccurs is 1, so omitting it fails parsing before
   * checkConfig runs.
   */
  private def createDiffCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd DIFF.name action { (_, c) =>
      c.copy(command = DIFF)
    } text "display the difference between the metadata and the given s3 path" children(
      createMetadataNameOption(parser),
      createS3PathArg(parser, required = true)
    )
  }

  /**
   * The path is optional (minOccurs 0) because a time filter can replace it; the checkConfig rule
   * on DELETE makes sure at least one of the two is present.
   */
  private def createDeleteCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd DELETE.name action { (_, c) =>
      c.copy(command = DELETE)
    } text "delete all items in the metadata matching an s3 path, before a timestamp, or both" children(
      createMetadataNameOption(parser),
      createTimeOption(parser),
      createTimeUnitOption(parser),
      createS3PathArg(parser, required = false),
      createReadConsumptionOption(parser),
      createWriteConsumptionOption(parser)
    )
  }

  private def createSyncCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd SYNC.name action { (_, c) =>
      c.copy(command = SYNC)
    } text "import all new keys into metadata and delete all unknown keys" children(
      createMetadataNameOption(parser),
      createS3PathArg(parser, required = true),
      createReadConsumptionOption(parser),
      createWriteConsumptionOption(parser)
    )
  }

  private def createMergeCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd MERGE.name action { (_, c) =>
      c.copy(command = MERGE)
    } text "import new keys into the metadata and ignore unknown keys" children(
      createMetadataNameOption(parser),
      createS3PathArg(parser, required = true),
      createReadConsumptionOption(parser),
      createWriteConsumptionOption(parser)
    )
  }

  private def createReadSQSCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd READ_SQS.name action { (_, c) =>
      c.copy(command = READ_SQS)
    } text "read notifications from sqs" children(
      createSQSQueueOption(parser),
      createOutputPathOption(parser)
    )
  }

  private def createDeleteSQSCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd DELETE_SQS.name action { (_, c) =>
      c.copy(command = DELETE_SQS)
    } text "delete an sqs queue" children {
      createSQSQueueOption(parser)
    }
  }

  private def createValidateTTLCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    // The text string starts on the next line. It still binds to this cmd chain because the line
    // ends with the infix text method, which is waiting for its argument.
    parser cmd VALIDATE_TTL.name action { (_, c) => c.copy(command = VALIDATE_TTL) } text
      "validate that TTL attributes are set correctly." children(
      createMetadataNameOption(parser),
      createReadConsumptionOption(parser)
    )
  }

  private def createPopulateTTLCommand(parser: scopt.OptionParser[ProgramOptions]) = {
    parser cmd POPULATE_TTL.name action { (_, c) => c.copy(command = POPULATE_TTL) } text
      "Populate TTL attribute for tombstoned entries." children(
      createMetadataNameOption(parser),
      createTtlInSecondsOption(parser),
      createReadConsumptionOption(parser),
      createWriteConsumptionOption(parser)
    )
  }

  /**
   * Returns the definition with a trailing newline appended to its description text.
   */
  private def addNewLineToOptionDescription(od: OptionDef[_, ProgramOptions]): OptionDef[_, ProgramOptions] = {
    od text s"${od.shortDescription}\n"
  }

  /**
   * Rejects zero and negative values, e.g. "-t 0" fails with "time must be positive". The value is
   * stored as expirationTime and is read together with the time-unit option.
   */
  private def createTimeOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[Int] ('t', "time") optional() maxOccurs 1 action { (e, c) =>
      c.copy(expirationTime = Some(e))
    } text "value of time interpreted with the time-unit parameter" validate { time =>
      if (time <= 0) {
        parser.failure("time must be positive")
      } else {
        parser.success
      }
    }
  }

  private def createTimeUnitOption(parser: scopt.OptionParser[ProgramOptions]) = {
    // Builds the list of allowed names from the TimeUnit enum, e.g. "{nanoseconds, ..., days}". It
    // is used in both the error message and the help text.
    val timeUnits = TimeUnit.values().map(_.toString.toLowerCase).mkString("{", ", ", "}")
    // Matching ignores case because input is upper-cased before TimeUnit.valueOf, so "days" and
    // "DAYS" both give TimeUnit.DAYS.
    parser opt[String] ('u', "time-unit") optional() maxOccurs 1 action { (t, c) =>
      c.copy(timeUnit = TimeUnit.valueOf(t.toUpperCase))
    } validate { t =>
      // valueOf throws IllegalArgumentException for an unknown name such as "weeks". Catching it
      // gives a parse failure that lists the valid names, instead of an uncaught exception.
      try {
        TimeUnit.valueOf(t.toUpperCase())
        parser.success
      } catch {
        case _: IllegalArgumentException =>
          parser.failure(s"$t is not a valid time-unit, possible values: $timeUnits")
      }
    } text s"metadata time unit filter interpreted with time-unit $timeUnits, default: '${TimeUnit.DAYS.toString.toLowerCase}'"
  }

  private def createS3PathArg(parser: scopt.OptionParser[ProgramOptions], required: Boolean) = {
    // A positional argument, not a flag. maxOccurs 1 means a second path is reported as an error,
    // and required controls whether zero paths are accepted.
    parser arg[String] "<path>" minOccurs (if (required) 1 else 0) maxOccurs 1 action { (p, c) =>
      c.copy(s3Path = Some(p))
    } text "the s3 path"
  }

  /**
   * The check rejects only negative values, so 0 passes validation.
   */
  private def createReadCapacityOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[Int] ('r', "read-capacity") optional() maxOccurs 1 action { (r, c) =>
      c.copy(readCapacity = Some(r))
    } validate { r =>
      if (r < 0) {
        parser.failure("must be >0")
      } else {
        parser.success
      }
    } text "amount of dynamodb read capacity"
  }

  private def createWriteCapacityOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[Int] ('w', "write-capacity") optional() maxOccurs 1 action { (w, c) =>
      c.copy(writeCapacity = Some(w))
    } validate { w =>
      if (w < 0) {
        parser.failure("must be >0")
      } else {
        parser.success
      }
    } text "amount of dynamodb write capacity"
  }

  private def createReadConsumptionOption(parser: scopt.OptionParser[ProgramOptions]) = {
    // Has a long name only and no short letter, so it must be written as "--read-consumption N".
    parser opt[Int] "read-consumption" optional() maxOccurs 1 action { (r, c) =>
      c.copy(readConsumption = Some(r))
    } validate { r =>
      if (r < 0) {
        parser.failure("must be >0")
      } else {
        parser.success
      }
    } text "amount of dynamodb read capacity to consume, limited by table maximum"
  }

  private def createWriteConsumptionOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[Int] "write-consumption" optional() maxOccurs 1 action { (w, c) =>
      c.copy(writeConsumption = Some(w))
    } validate { w =>
      if (w < 0) {
        parser.failure("must be >0")
      } else {
        parser.success
      }
    } text "amount of dynamodb write capacity to consume, limited by table maximum"
  }

  /**
   * Declared optional here, so no command fails to parse when the name is left out.
   */
  private def createMetadataNameOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[String] ('m', "metadata-name") optional() maxOccurs 1 action { (m, c) =>
      c.copy(metadataName = Some(m))
    } text "name of the metadata"
  }

  private def createSQSQueueOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[String] ('q', "queue-name") optional() maxOccurs 1 action { (q, c) =>
      c.copy(queueName = Some(q))
    } text "name of the SQS queue"
  }

  private def createOutputPathOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[String] ('o', "output-file") optional() maxOccurs 1 action { (o, c) =>
      c.copy(outputFile = Some(o))
    } text "path of the output file"
  }

  /**
   * The value is a count of seconds, stored as ttlExpiration; negative values fail validation and
   * 0 is accepted.
   */
  private def createTtlInSecondsOption(parser: scopt.OptionParser[ProgramOptions]) = {
    parser opt[Int] "ttl-expiration" optional() maxOccurs 1 action { (e, c) =>
      c.copy(ttlExpiration = Some(e))
    } validate { e =>
      if (e < 0) {
        parser.failure("must be >0")
      } else {
        parser.success
      }
    } text "the number of seconds until an item should expire from Now"
  }

}
