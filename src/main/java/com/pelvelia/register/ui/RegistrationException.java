package com.pelvelia.register.ui;

/**
* Thrown when registration fails.
*/
public class RegistrationException extends Exception
{
}
