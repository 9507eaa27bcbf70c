/*
 * Defines the closed set of command-line commands: each singleton carries the exact string a user
 * types, and UnknownCommand holds a string that matches none of them.
 */
package com.amazon.ws.emr.hadoop.fs.cli

/**
 * Because the trait is sealed, every Command case is declared here, so Scala can warn when a match
 * over commands misses one.
 */
sealed trait Command {
  def name: String
}

case object LIST_METADATA_STORES extends Command {
  val name = "list-metadata-stores"
}

case object DESCRIBE_METADATA extends Command {
  val name = "describe-metadata"
}

case object CREATE_METADATA extends Command {
  val name = "create-metadata"
}

case object DELETE_METADATA extends Command {
  val name = "delete-metadata"
}

case object SET_METADATA_CAPACITY extends Command {
  val name = "set-metadata-capacity"
}

case object DIFF extends Command {
  val name = "diff"
}

case object SYNC extends Command {
  val name = "sync"
}

case object MERGE extends Command {
  /**
   * The object's name and its command-line string differ: users type import, not merge.
   */
  val name = "import"
}

case object DELETE extends Command {
  val name = "delete"
}

case object READ_SQS extends Command {
  val name = "read-sqs"
}

case object DELETE_SQS extends Command {
  val name = "delete-sqs"
}

case object VALIDATE_TTL extends Command {
  val name = "validate-ttl"
}

case object POPULATE_TTL extends Command {
  val name = "populate-ttl"
}


/**
  * Used when we don't recognize the command given on the command line.
  *
  * @param name Name of the command.
  */
case class UnknownCommand(name: String) extends Command
