package com.garrinia.ecom;

import com.garrinia.utils.ChainException;

public class EComException extends ChainException
{
    /**
     * Keeps the cause with the message so it stays attached to the chain.
     */
    public EComException(String mesage,Exception e)
    {
        super(mesage,e);
    }
    public EComException(String message)
    {
        super(message);
    }
}
