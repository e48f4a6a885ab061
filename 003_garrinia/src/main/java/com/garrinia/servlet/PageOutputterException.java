package com.garrinia.servlet;

import com.garrinia.utils.ChainException;

/**
 * Exception used to indicate there was an error outputting a page...
 */
public class PageOutputterException extends ChainException
{
  /**
   * Constructor used to set the exception with a nested exception.
   */
  public PageOutputterException(String message, Exception excep)
  {
    super(message, excep);
  }

  /**
   * Constructor used to set the exception
   */
  public PageOutputterException(String message)
  {
    super(message);
  }
}
