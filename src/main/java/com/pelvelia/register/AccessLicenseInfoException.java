package com.pelvelia.register;

/**
* Thrown when the license information cannot be accessed.
*/
public class AccessLicenseInfoException extends Exception
{
}
