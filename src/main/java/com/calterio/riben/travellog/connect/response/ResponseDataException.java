/*
 * Checked exception that carries only a message text.
 */
package com.calterio.riben.travellog.connect.response;

public class ResponseDataException extends Exception
{
	public ResponseDataException(String message)
	{
		super(message);
	}
}
