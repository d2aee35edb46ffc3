/*
 * Checked exception that carries only a message text to callers.
 */
package com.obvozo.prorestransfer;

public class FinalCutXmlException extends Exception
{
    public FinalCutXmlException(String message)
    {
        super(message);
    }
}
