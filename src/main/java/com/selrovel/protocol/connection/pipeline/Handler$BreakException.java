/*
 * A checked IOException subclass that adds no fields or methods, so only its type sets it apart.
 */
package com.selrovel.protocol.connection.pipeline;

import java.io.IOException;

public class Handler$BreakException
  extends IOException
{}
