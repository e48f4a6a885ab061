/*
 * Exception for this package that can carry a causing exception through ChainException.
 */
package com.garrinia.ecom;

import com.garrinia.utils.ChainException;

public class EComException extends ChainException
{
    public EComException(String message,Exception e)
    {
        super(message,e);
    }
    public EComException(String message)
    {
        super(message);
    }
}
