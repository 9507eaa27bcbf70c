package com.amazon.ws.emr.hadoop.fs.cli

/**
  * Used when we don't recognize the command given on the command line.
  *
  * @param name Name of the command.
  */
case class UnknownCommand(name: String) extends Command
